// Stand-in for the app's content panel (AppRepository, UpdateManager and the players in the app).
// Accounts, categories, channels, movies, series and the current app version live in data/*.json;
// every answer is computed from those files, the request and the clock:
//   - an account's status is its "estado" from accounts.json, or "Expired" once its "vence" date
//     has passed; only an "Active" account gets catalogs and media;
//   - live channels are endless HLS streams: the playlist is a sliding window over the clock, and
//     each segment is MPEG-TS packets whose bytes derive from channel and sequence number (the
//     same request always gets the same bytes, so P2P peers can compare hashes);
//   - movies and episodes are finite MPEG-TS files made the same way, with their length in data;
//   - the update APK is a small placeholder zip (no app inside, so the app refuses to install it).
// HTTP (base = app.servidor):
//   GET /player_api.php?username&password                 -> {user_info, server_info} (auth 0 if wrong)
//   GET /player_api.php?...&action=get_live_categories | get_live_streams | get_vod_categories |
//        get_vod_streams | get_series_categories | get_series [&category_id] | get_series_info&series_id
//   GET /live/USER/PASS/ID.m3u8      live playlist; segments at /live/USER/PASS/ID/seg_N.ts
//   GET /live/USER/PASS/ID.ts        the live channel as one continuous MPEG-TS stream
//   GET /movie/USER/PASS/ID.EXT, /series/USER/PASS/EPISODE.EXT   (Range supported)
//   GET /app/version?v=X             -> {version, minima, url, notas}
//   GET /app/apk/NAME                the placeholder APK
const fs = require('fs');
const path = require('path');
const crypto = require('crypto');

const SEG_S = 4;              // segundos por segmento
const VENTANA = 6;            // segmentos en la lista en vivo
const ATRAS = 150;            // segmentos viejos que aún se sirven
const PAQUETES = 100;         // paquetes TS de 188 bytes por segmento
const EPOCA = Date.UTC(2024, 0, 1); // origen de la numeración de segmentos
const PID_DATOS = 0x100, PID_PMT = 0x1000;

function leer(dataDir, nombre, vacio) {
  try {
    return JSON.parse(fs.readFileSync(path.join(dataDir, nombre), 'utf8'));
  } catch (e) {
    if (e.code === 'ENOENT') return vacio;
    throw e;
  }
}

const segundos = (iso) => (iso ? Math.floor(Date.parse(iso) / 1000) : null);

/** Estado de una cuenta ahora: el de los datos, o "Expired" si ya venció. */
function estadoDe(c, ahora = Date.now()) {
  if (c.estado !== 'Active') return c.estado || 'Disabled';
  if (c.vence && Date.parse(c.vence) <= ahora) return 'Expired';
  return 'Active';
}

/** La cuenta si usuario y clave coinciden; null si no. */
function cuentaDe(dataDir, usuario, clave) {
  const { cuentas = [] } = leer(dataDir, 'accounts.json', {});
  return cuentas.find((c) => c.usuario === usuario && c.clave === clave) || null;
}

const activa = (c) => c && estadoDe(c) === 'Active';

function json(res, code, obj) {
  const body = Buffer.from(JSON.stringify(obj));
  res.writeHead(code, { 'Content-Type': 'application/json; charset=utf-8', 'Content-Length': body.length });
  res.end(body);
}

function texto(res, code, msg) {
  res.writeHead(code, { 'Content-Type': 'text/plain; charset=utf-8' });
  res.end(msg);
}

/* ── MPEG-TS ────────────────────────────────────────────── */

function crc32mpeg(buf) {
  let crc = 0xffffffff;
  for (const b of buf) {
    crc ^= b << 24;
    for (let i = 0; i < 8; i++) crc = crc & 0x80000000 ? ((crc << 1) ^ 0x04c11db7) >>> 0 : (crc << 1) >>> 0;
  }
  return crc >>> 0;
}

/** Paquete TS con una sección PSI (PAT o PMT) y relleno 0xff. */
function paquetePsi(pid, tablaId, cuerpo, cc) {
  const sec = Buffer.alloc(8 + cuerpo.length + 4);
  sec[0] = tablaId;
  sec.writeUInt16BE(0xb000 | (5 + cuerpo.length + 4), 1);
  sec.writeUInt16BE(1, 3); // transport_stream_id / program_number
  sec[5] = 0xc1; sec[6] = 0; sec[7] = 0;
  cuerpo.copy(sec, 8);
  sec.writeUInt32BE(crc32mpeg(sec.subarray(0, sec.length - 4)), sec.length - 4);
  const p = Buffer.alloc(188, 0xff);
  p[0] = 0x47; p[1] = 0x40 | (pid >> 8); p[2] = pid & 0xff; p[3] = 0x10 | (cc & 0x0f);
  p[4] = 0; // pointer_field
  sec.copy(p, 5);
  return p;
}

/**
 * Segmento de [PAQUETES] paquetes: PAT, PMT y datos en PID_DATOS (un PES de datos privados) cuyos
 * bytes salen de sha256(clave|n), así cada (clave, seq) da siempre los mismos bytes.
 */
function segmentoTs(clave, seq) {
  const pat = Buffer.from([0x00, 0x01, 0xe0 | (PID_PMT >> 8), PID_PMT & 0xff]);
  const pmt = Buffer.from([0xe0 | (PID_DATOS >> 8), PID_DATOS & 0xff, 0xf0, 0x00,
    0x06, 0xe0 | (PID_DATOS >> 8), PID_DATOS & 0xff, 0xf0, 0x00]);
  const paquetes = [paquetePsi(0, 0x00, pat, seq), paquetePsi(PID_PMT, 0x02, pmt, seq)];
  for (let i = 0; i < PAQUETES - 2; i++) {
    const p = Buffer.alloc(188);
    p[0] = 0x47; p[1] = (i === 0 ? 0x40 : 0) | (PID_DATOS >> 8); p[2] = PID_DATOS & 0xff;
    p[3] = 0x10 | ((seq * (PAQUETES - 2) + i) & 0x0f);
    let o = 4;
    if (i === 0) { // cabecera PES: stream_id 0xbd (private_stream_1), sin PTS
      Buffer.from([0, 0, 1, 0xbd, 0, 0, 0x80, 0, 0]).copy(p, o); o += 9;
    }
    for (let k = 0; o < 188; k++) {
      const h = crypto.createHash('sha256').update(`${clave}|${seq}|${i}|${k}`).digest();
      o += h.copy(p, o);
    }
    paquetes.push(p);
  }
  return Buffer.concat(paquetes);
}

/** Número del segmento en vivo que se está emitiendo ahora. */
const seqAhora = (ahora = Date.now()) => Math.floor((ahora - EPOCA) / (SEG_S * 1000));

function listaEnVivo(id, ahora = Date.now()) {
  const ultimo = seqAhora(ahora) - 1; // el que se emite ahora aún no está completo
  const primero = ultimo - VENTANA + 1;
  const lineas = ['#EXTM3U', '#EXT-X-VERSION:3', `#EXT-X-TARGETDURATION:${SEG_S}`, `#EXT-X-MEDIA-SEQUENCE:${primero}`];
  for (let n = primero; n <= ultimo; n++) {
    lineas.push(`#EXT-X-PROGRAM-DATE-TIME:${new Date(EPOCA + n * SEG_S * 1000).toISOString()}`);
    lineas.push(`#EXTINF:${SEG_S.toFixed(3)},`, `${id}/seg_${n}.ts`);
  }
  return lineas.join('\n') + '\n';
}

/** Archivo TS de una película o episodio: un segmento por cada SEG_S segundos de [duracion]. */
function archivoTs(clave, duracion) {
  const n = Math.max(1, Math.ceil((duracion || SEG_S) / SEG_S));
  return Buffer.concat(Array.from({ length: n }, (_, i) => segmentoTs(clave, i)));
}

/** Responde [buf] entero o el rango pedido en Range. */
function enviarArchivo(req, res, buf, tipo) {
  const m = /^bytes=(\d*)-(\d*)$/.exec(req.headers.range || '');
  if (!m || (m[1] === '' && m[2] === '')) {
    res.writeHead(200, { 'Content-Type': tipo, 'Content-Length': buf.length, 'Accept-Ranges': 'bytes' });
    return res.end(req.method === 'HEAD' ? undefined : buf);
  }
  let ini = m[1] === '' ? buf.length - Number(m[2]) : Number(m[1]);
  let fin = m[1] === '' || m[2] === '' ? buf.length - 1 : Math.min(Number(m[2]), buf.length - 1);
  ini = Math.max(0, ini);
  if (ini > fin || ini >= buf.length) {
    res.writeHead(416, { 'Content-Range': `bytes */${buf.length}` });
    return res.end();
  }
  res.writeHead(206, {
    'Content-Type': tipo, 'Content-Length': fin - ini + 1, 'Accept-Ranges': 'bytes',
    'Content-Range': `bytes ${ini}-${fin}/${buf.length}`,
  });
  res.end(req.method === 'HEAD' ? undefined : buf.subarray(ini, fin + 1));
}

/** Zip vacío con la versión como comentario: hace de APK de prueba. */
function apkDePrueba(nombre, version) {
  const comentario = Buffer.from(`${nombre} v${version}`);
  const eocd = Buffer.alloc(22);
  eocd.writeUInt32LE(0x06054b50, 0);
  eocd.writeUInt16LE(comentario.length, 20);
  return Buffer.concat([eocd, comentario]);
}

/* ── API del panel ───────────────────────────────────────── */

const categorias = (lista) => lista.map((c) => ({ category_id: String(c.id), category_name: c.nombre, parent_id: 0 }));
const porCategoria = (lista, cat) => (cat ? lista.filter((x) => String(x.category_id) === cat) : lista);

function episodiosDe(serie) {
  const porTemporada = {};
  for (const t of serie.temporadas || []) {
    porTemporada[String(t.numero)] = (t.episodios || []).map((e, i) => ({
      id: String(serie.id * 10000 + t.numero * 100 + i + 1),
      episode_num: i + 1,
      title: e.titulo,
      container_extension: 'ts',
      season: t.numero,
      info: { duration_secs: e.duracion || SEG_S },
    }));
  }
  return porTemporada;
}

function episodio(dataDir, id) {
  for (const s of leer(dataDir, 'series.json', [])) {
    for (const lista of Object.values(episodiosDe(s))) {
      const e = lista.find((x) => x.id === id);
      if (e) return e;
    }
  }
  return null;
}

function playerApi(dataDir, req, res, url) {
  const q = url.searchParams;
  const c = cuentaDe(dataDir, q.get('username') || '', q.get('password') || '');
  const action = q.get('action');
  if (!c) return json(res, action ? 401 : 200, { user_info: { auth: 0 } });
  const estado = estadoDe(c);
  if (!action) {
    const ahora = new Date();
    return json(res, 200, {
      user_info: {
        username: c.usuario, password: c.clave, auth: 1, status: estado,
        exp_date: c.vence ? String(segundos(c.vence)) : null,
        is_trial: '0', active_cons: '0', max_connections: String(c.conexiones || 1),
        created_at: c.creada ? String(segundos(c.creada)) : null,
        allowed_output_formats: ['m3u8', 'ts'],
      },
      server_info: {
        url: url.hostname, port: url.port, server_protocol: url.protocol.replace(':', ''),
        timezone: 'UTC', timestamp_now: Math.floor(ahora.getTime() / 1000),
        time_now: ahora.toISOString().replace('T', ' ').slice(0, 19),
      },
    });
  }
  if (estado !== 'Active') return json(res, 403, { user_info: { auth: 1, status: estado } });
  const cats = leer(dataDir, 'categories.json', {});
  const cat = q.get('category_id');
  switch (action) {
    case 'get_live_categories': return json(res, 200, categorias(cats.live || []));
    case 'get_vod_categories': return json(res, 200, categorias(cats.vod || []));
    case 'get_series_categories': return json(res, 200, categorias(cats.series || []));
    case 'get_live_streams':
      return json(res, 200, porCategoria(leer(dataDir, 'live.json', []).map((s, i) => ({
        num: i + 1, name: s.nombre, stream_type: 'live', stream_id: s.id,
        category_id: s.categoria == null ? null : String(s.categoria),
      })), cat));
    case 'get_vod_streams':
      return json(res, 200, porCategoria(leer(dataDir, 'vod.json', []).map((v, i) => ({
        num: i + 1, name: v.nombre, stream_type: 'movie', stream_id: v.id,
        rating: v.nota, year: v.anio, category_id: v.categoria == null ? null : String(v.categoria),
        container_extension: v.ext || 'ts',
      })), cat));
    case 'get_series':
      return json(res, 200, porCategoria(leer(dataDir, 'series.json', []).map((s, i) => ({
        num: i + 1, name: s.nombre, series_id: s.id, plot: s.trama || '',
        category_id: s.categoria == null ? null : String(s.categoria),
      })), cat));
    case 'get_series_info': {
      const s = leer(dataDir, 'series.json', []).find((x) => String(x.id) === q.get('series_id'));
      if (!s) return json(res, 404, { error: 'serie no encontrada' });
      return json(res, 200, {
        info: { name: s.nombre, plot: s.trama || '', category_id: String(s.categoria) },
        seasons: (s.temporadas || []).map((t) => ({ season_number: t.numero, episode_count: (t.episodios || []).length })),
        episodes: episodiosDe(s),
      });
    }
    default: return json(res, 400, { error: `acción desconocida: ${action}` });
  }
}

/* ── Medios ─────────────────────────────────────────────── */

/** /live|movie|series/USER/PASS/resto: la cuenta debe estar activa. */
function medios(dataDir, req, res, url) {
  const m = /^\/(live|movie|series)\/([^/]+)\/([^/]+)\/(.+)$/.exec(url.pathname);
  if (!m) return false;
  const [, tipo, u, p, resto] = m.map((x) => decodeURIComponent(x));
  const c = cuentaDe(dataDir, u, p);
  if (!c) { texto(res, 401, 'credenciales incorrectas'); return true; }
  if (!activa(c)) { texto(res, 403, `cuenta ${estadoDe(c)}`); return true; }

  if (tipo === 'live') {
    const canales = leer(dataDir, 'live.json', []);
    const existe = (id) => canales.some((s) => String(s.id) === id);
    let r;
    if ((r = /^(\d+)\.m3u8$/.exec(resto)) && existe(r[1])) {
      res.writeHead(200, { 'Content-Type': 'application/vnd.apple.mpegurl', 'Cache-Control': 'no-cache' });
      res.end(listaEnVivo(r[1]));
    } else if ((r = /^(\d+)\/seg_(\d+)\.ts$/.exec(resto)) && existe(r[1])) {
      const n = Number(r[2]), ahora = seqAhora();
      if (n >= ahora || n < ahora - ATRAS) texto(res, 404, 'segmento fuera de la ventana');
      else enviarArchivo(req, res, segmentoTs(`live|${r[1]}`, n), 'video/mp2t');
    } else if ((r = /^(\d+)\.ts$/.exec(resto)) && existe(r[1])) {
      // Flujo continuo: el segmento en curso y luego uno nuevo cada SEG_S segundos.
      res.writeHead(200, { 'Content-Type': 'video/mp2t', 'Cache-Control': 'no-cache' });
      let n = seqAhora() - 1;
      const enviar = () => { res.write(segmentoTs(`live|${r[1]}`, n)); n++; };
      enviar();
      const t = setInterval(() => { while (n < seqAhora()) enviar(); }, 1000);
      const fin = () => clearInterval(t);
      req.on('close', fin); res.on('error', fin);
    } else texto(res, 404, 'canal no encontrado');
    return true;
  }

  const r = /^(\d+)\.(\w+)$/.exec(resto);
  if (tipo === 'movie') {
    const v = r && leer(dataDir, 'vod.json', []).find((x) => String(x.id) === r[1] && (x.ext || 'ts') === r[2]);
    if (!v) texto(res, 404, 'película no encontrada');
    else enviarArchivo(req, res, archivoTs(`movie|${v.id}`, v.duracion), 'video/mp2t');
  } else {
    const e = r && episodio(dataDir, r[1]);
    if (!e || e.container_extension !== r[2]) texto(res, 404, 'episodio no encontrado');
    else enviarArchivo(req, res, archivoTs(`series|${e.id}`, e.info.duration_secs), 'video/mp2t');
  }
  return true;
}

/* ── Actualización ──────────────────────────────────────── */

function actualizacion(dataDir, req, res, url) {
  const u = leer(dataDir, 'update.json', null);
  if (url.pathname === '/app/version') {
    if (!u) { json(res, 404, { error: 'sin versión publicada' }); return true; }
    json(res, 200, {
      version: u.version, minima: u.minima || '', notas: u.notas || '',
      url: `${url.protocol}//${url.host}/app/apk/${encodeURIComponent(u.apk)}`,
    });
    return true;
  }
  const m = /^\/app\/apk\/([^/]+)$/.exec(url.pathname);
  if (!m) return false;
  if (!u || decodeURIComponent(m[1]) !== u.apk) { texto(res, 404, 'APK no encontrado'); return true; }
  enviarArchivo(req, res, apkDePrueba(u.apk, u.version), 'application/vnd.android.package-archive');
  return true;
}

module.exports = (dataDir) => ({
  handle: async (req, res, url) => {
    if (req.method !== 'GET' && req.method !== 'HEAD') return false;
    if (url.pathname === '/player_api.php') { playerApi(dataDir, req, res, url); return true; }
    return medios(dataDir, req, res, url) || actualizacion(dataDir, req, res, url);
  },
});

/** La cuenta de usuario y clave si está activa ahora; null si no (para el tracker). */
module.exports.cuentaActiva = (dataDir, usuario, clave) => { const c = cuentaDe(dataDir, usuario, clave); return activa(c) ? c : null; };
