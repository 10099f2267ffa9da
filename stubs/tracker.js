// Stand-in for the app's P2P tracker and report panel (P2PManager, SeedManager, AppRepository and
// PlaybackReporter in the app). A socket.io server on the stub's HTTP port introduces the peers of
// each channel and relays their WebRTC signals; it knows only what the connected peers tell it.
// Socket events (socket.io, default path):
//   malla:unirse {canal, papel[, usuario, clave]} (ack)  join a channel's mesh; with an ack the account must be
//                                          active (ack {ok[, motivo]}); answered with malla:peers {canal, peers:[{id, papel}]}
//                                          (the others get malla:peers too, so seeds learn of new helpers)
//   malla:senal {para, tipo, datos}        relayed to "para" as {de, tipo, datos} (offer / answer / candidate)
//   malla:huella {canal, seq, sha256, bytes}  a segment's fingerprint, kept per channel and sent to its mesh with de (the seed)
//   semilla:alta (datos, ack)              a seed signs in with an active account marked "semilla" in
//                                          accounts.json, or with a device approved as seed in activations.json;
//                                          ack {ok, nombre, linea | motivo}; then semilla:canales {canales:[{canal, lista, ayudantes}]}
//                                          lists each channel that has helpers watching it
//   semilla:stats {...}                    kept as the seed's last figures
//   p2p:stats {...}                        a viewer's figures (every 30 s while it plays over P2P), appended
//                                          to $TMPDIR/stub-stats.jsonl with its socket id
// HTTP (base = app.servidor):
//   GET  /api/p2p/canales                  -> {peers, canales:[ids with peers]}
//   GET  /api/p2p/sonda                    -> 64 KiB of random bytes (reachability and bandwidth probe)
//   POST /api/p2p/subida                   upload test: the body is read and its size returned
//   POST /api/semilla/modo {usuario, clave} -> {modo: "semilla" | "cliente"} (403 for a wrong or inactive account)
//   POST /api/app/fallo, /api/tv/reporte   form reports, appended to $TMPDIR/stub-reportes.jsonl -> {code}
const fs = require('fs');
const os = require('os');
const path = require('path');
const crypto = require('crypto');
const querystring = require('querystring');
const { Server } = require('socket.io');
const { cuentaActiva } = require('./content');

function leerJson(dataDir, nombre, vacio) {
  try { return JSON.parse(fs.readFileSync(path.join(dataDir, nombre), 'utf8')); } catch (e) { return vacio; }
}

function cuerpo(req) {
  return new Promise((ok, mal) => {
    const partes = [];
    req.on('data', (d) => partes.push(d));
    req.on('end', () => ok(Buffer.concat(partes)));
    req.on('error', mal);
  });
}

function json(res, code, obj) {
  res.writeHead(code, { 'Content-Type': 'application/json; charset=utf-8' });
  res.end(JSON.stringify(obj));
}

module.exports = (dataDir) => {
  const mallas = new Map();   // canal -> Map(socketId -> papel)
  const huellas = new Map();  // canal -> Map(seq -> {sha256, bytes})
  const semillas = new Map(); // socketId -> {socket, usuario, clave, nombre, stats}
  let reportes = 0;
  let base = '';

  const peersDe = (canal) => [...(mallas.get(canal) || new Map())].map(([id, papel]) => ({ id, papel }));

  /** Canales con ayudantes mirando: cada semilla los recibe con su lista en vivo. */
  function repartir() {
    const canales = [...mallas].filter(([, m]) => [...m.values()].some((p) => p !== 'semilla'));
    for (const s of semillas.values()) {
      if (!s.usuario) continue;
      s.socket.emit('semilla:canales', {
        canales: canales.map(([canal, m]) => ({
          canal,
          lista: `${base}/live/${s.usuario}/${s.clave}/${canal}.m3u8`,
          ayudantes: [...m.values()].filter((p) => p !== 'semilla').length,
        })),
      });
    }
  }

  function salir(socket) {
    for (const [canal, m] of mallas) {
      if (!m.delete(socket.id)) continue;
      if (m.size === 0) { mallas.delete(canal); huellas.delete(canal); } else socket.to(canal).emit('malla:peers', { canal, peers: peersDe(canal) });
    }
  }

  function alta(datos) {
    if (datos.usuario) {
      const c = cuentaActiva(dataDir, datos.usuario, datos.clave);
      if (!c) return { ok: false, motivo: 'cuenta inválida o vencida' };
      if (!c.semilla) return { ok: false, motivo: 'la línea no va en modo semilla' };
      return { ok: true, usuario: c.usuario, clave: c.clave, nombre: c.usuario, conexiones: c.conexiones || 0 };
    }
    const { codigos = [] } = leerJson(dataDir, 'activations.json', {});
    const a = codigos.find((e) => e.aparato && e.aparato === datos.aparato && e.secreto === datos.secreto && e.approved === true && !e.usuario);
    if (!a) return { ok: false, motivo: 'aparato sin activar' };
    const c = (leerJson(dataDir, 'accounts.json', {}).cuentas || []).find((x) => x.semilla && cuentaActiva(dataDir, x.usuario, x.clave));
    return { ok: true, usuario: c && c.usuario, clave: c && c.clave, nombre: a.codigo, conexiones: c ? c.conexiones : 0 };
  }

  return {
    attach(server) {
      server.on('listening', () => { base = `http://127.0.0.1:${server.address().port}`; });
      const io = new Server(server);
      io.on('connection', (socket) => {
        socket.on('malla:unirse', (j = {}, ack) => {
          const canal = String(j.canal || '');
          if (!canal) return;
          if (typeof ack === 'function') {
            if (!cuentaActiva(dataDir, j.usuario, j.clave)) { ack({ ok: false, motivo: 'cuenta inválida o vencida' }); return; }
            ack({ ok: true });
          }
          salir(socket);
          if (!mallas.has(canal)) mallas.set(canal, new Map());
          mallas.get(canal).set(socket.id, j.papel || 'ayudante');
          socket.join(canal);
          io.to(canal).emit('malla:peers', { canal, peers: peersDe(canal) });
          for (const [seq, h] of huellas.get(canal) || []) socket.emit('malla:huella', { canal, seq, ...h });
          repartir();
        });
        socket.on('malla:senal', (j = {}) => {
          if (j.para) io.to(j.para).emit('malla:senal', { de: socket.id, tipo: j.tipo, datos: j.datos });
        });
        socket.on('malla:huella', (j = {}) => {
          const canal = String(j.canal || '');
          if (!mallas.get(canal)?.has(socket.id)) return;
          if (!huellas.has(canal)) huellas.set(canal, new Map());
          const h = huellas.get(canal);
          h.set(j.seq, { sha256: j.sha256, bytes: j.bytes, de: socket.id });
          while (h.size > 200) h.delete(h.keys().next().value);
          socket.to(canal).emit('malla:huella', { canal, seq: j.seq, ...h.get(j.seq) });
        });
        socket.on('semilla:alta', (datos = {}, ack) => {
          const r = alta(datos);
          if (typeof ack === 'function') {
            ack(r.ok ? { ok: true, nombre: r.nombre, linea: { usuario: r.usuario, clave: r.clave, nombre: r.nombre, maxConexiones: r.conexiones, activa: true } } : r);
          }
          if (r.ok) { semillas.set(socket.id, { socket, usuario: r.usuario, clave: r.clave }); repartir(); }
        });
        socket.on('semilla:stats', (j) => { const s = semillas.get(socket.id); if (s) s.stats = j; });
        socket.on('p2p:stats', (j = {}) => {
          fs.appendFileSync(path.join(os.tmpdir(), 'stub-stats.jsonl'), JSON.stringify({ id: socket.id, ...j }) + '\n');
        });
        socket.on('disconnect', () => { semillas.delete(socket.id); salir(socket); repartir(); });
      });
    },

    async handle(req, res, url) {
      const p = url.pathname;
      if (req.method === 'GET' && p === '/api/p2p/canales') {
        const canales = [...mallas.keys()].map(Number).filter((n) => !Number.isNaN(n));
        json(res, 200, { peers: [...mallas.values()].reduce((n, m) => n + m.size, 0), canales });
        return true;
      }
      if (req.method === 'GET' && p === '/api/p2p/sonda') {
        res.writeHead(200, { 'Content-Type': 'application/octet-stream' });
        res.end(crypto.randomBytes(65536));
        return true;
      }
      if (req.method !== 'POST') return false;
      if (p === '/api/p2p/subida') { json(res, 200, { bytes: (await cuerpo(req)).length }); return true; }
      if (p === '/api/semilla/modo') {
        let d = {};
        try { d = JSON.parse((await cuerpo(req)).toString('utf8') || '{}'); } catch (e) { /* cuerpo vacío o roto */ }
        const c = cuentaActiva(dataDir, d.usuario, d.clave);
        if (!c) { json(res, 403, { error: 'cuenta inválida o vencida' }); return true; }
        json(res, 200, { modo: c.semilla ? 'semilla' : 'cliente' });
        return true;
      }
      if (p === '/api/app/fallo' || p === '/api/tv/reporte') {
        const form = querystring.parse((await cuerpo(req)).toString('utf8'));
        const code = `R${Date.now().toString(36)}${++reportes}`;
        fs.appendFileSync(path.join(os.tmpdir(), 'stub-reportes.jsonl'), JSON.stringify({ code, ruta: p, ...form }) + '\n');
        json(res, 200, { code });
        return true;
      }
      return false;
    },
  };
};
