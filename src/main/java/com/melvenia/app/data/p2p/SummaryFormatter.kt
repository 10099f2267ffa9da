/*
 * Adapts a seeder to a CharSequence through describe(), so it can serve as a joinToString
 * transform.
 */
package com.melvenia.app.data.p2p

internal object SummaryFormatter : (SeedManager.ChannelSeeder) -> CharSequence {
    override fun invoke(it: SeedManager.ChannelSeeder): CharSequence = it.describe()
}
