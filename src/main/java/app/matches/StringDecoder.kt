/*
 * The decoder of hidden strings under the name that ServerConfig and PlaybackReporter use.
 */
package app.matches

typealias StringDecoder = app.p2p.XorHexDecoder
