// Stand-in for the device-activation service of the app's panel (ActivationClient in the app).
// A device asks for a code, shows it, and polls the status of that code. Codes live in
// data/activations.json; the status of each is computed from that file on every request:
//   approved: true with "usuario" and "clave" -> "cliente" (the app signs in with that account),
//   approved: true alone                      -> "semilla" (the device is activated as a seed),
//   not approved and past "expira"            -> "vencido", otherwise "esperando".
// Nothing here approves a code: someone sets "approved": true in the data file, or runs
//   node stubs/activation.js approve CODE [usuario clave]
// HTTP (base = app.servidor):
//   POST /api/activacion/codigo  {aparato, secreto}          -> {estado:"esperando", codigo, expiraDentro}
//   POST /api/activacion/estado  {aparato, secreto, codigo}  -> {estado, expiraDentro | usuario, clave}
const fs = require('fs');
const path = require('path');
const crypto = require('crypto');

const VIGENCIA_S = 300; // segundos que dura un código
const ALFABETO = 'ABCDEFGHJKLMNPQRSTUVWXYZ23456789';

const archivo = (dataDir) => path.join(dataDir, 'activations.json');

function leer(dataDir) {
  try {
    const d = JSON.parse(fs.readFileSync(archivo(dataDir), 'utf8'));
    return Array.isArray(d.codigos) ? d : { codigos: [] };
  } catch (e) {
    if (e.code === 'ENOENT') return { codigos: [] };
    throw e;
  }
}

function escribir(dataDir, d) {
  fs.writeFileSync(archivo(dataDir), JSON.stringify(d, null, 2) + '\n');
}

/** Estado de una entrada, calculado de sus datos y de la hora actual. */
function estadoDe(e, ahora = Date.now()) {
  if (e.approved === true) {
    if (e.usuario && e.clave) return { estado: 'cliente', usuario: e.usuario, clave: e.clave };
    return { estado: 'semilla' };
  }
  if (ahora >= e.expira) return { estado: 'vencido' };
  return { estado: 'esperando', codigo: e.codigo, expiraDentro: Math.ceil((e.expira - ahora) / 1000) };
}

function nuevoCodigo(usados) {
  for (;;) {
    let c = '';
    for (let i = 0; i < 6; i++) c += ALFABETO[crypto.randomInt(ALFABETO.length)];
    if (!usados.has(c)) return c;
  }
}

function leerCuerpo(req) {
  return new Promise((resolve, reject) => {
    let s = '';
    req.on('data', (c) => { s += c; });
    req.on('end', () => { try { resolve(s ? JSON.parse(s) : {}); } catch (e) { reject(e); } });
    req.on('error', reject);
  });
}

function responder(res, status, obj) {
  res.writeHead(status, { 'Content-Type': 'application/json' });
  res.end(JSON.stringify(obj));
}

module.exports = (dataDir) => ({
  handle: async (req, res, url) => {
    if (req.method !== 'POST' || !url.pathname.startsWith('/api/activacion/')) return false;
    let body;
    try { body = await leerCuerpo(req); } catch (e) { responder(res, 400, { error: 'json inválido' }); return true; }
    const aparato = String(body.aparato || '');
    const secreto = String(body.secreto || '');
    if (!aparato || !secreto) { responder(res, 400, { error: 'falta aparato o secreto' }); return true; }

    if (url.pathname === '/api/activacion/codigo') {
      const d = leer(dataDir);
      // Un código pendiente anterior del mismo aparato deja de valer.
      d.codigos = d.codigos.filter((e) => !(e.aparato === aparato && e.approved !== true));
      const ahora = Date.now();
      const e = {
        codigo: nuevoCodigo(new Set(d.codigos.map((x) => x.codigo))),
        aparato, secreto, creado: ahora, expira: ahora + VIGENCIA_S * 1000, approved: false,
      };
      d.codigos.push(e);
      escribir(dataDir, d);
      responder(res, 200, estadoDe(e, ahora));
      return true;
    }

    if (url.pathname === '/api/activacion/estado') {
      const codigo = String(body.codigo || '').toUpperCase();
      const e = leer(dataDir).codigos.find((x) => x.codigo === codigo && x.aparato === aparato);
      if (!e) { responder(res, 404, { error: 'código desconocido' }); return true; }
      if (e.secreto !== secreto) { responder(res, 403, { error: 'secreto incorrecto' }); return true; }
      responder(res, 200, estadoDe(e));
      return true;
    }
    return false;
  },
});

// CLI: node activation.js approve CODE [usuario clave]  (data dir: STUB_DATA or ./data)
if (require.main === module) {
  const [cmd, codigo, usuario, clave] = process.argv.slice(2);
  const dataDir = process.env.STUB_DATA || path.join(__dirname, 'data');
  if (cmd !== 'approve' || !codigo || (usuario && !clave)) {
    console.error('uso: node activation.js approve CODIGO [usuario clave]');
    process.exit(2);
  }
  const d = leer(dataDir);
  const e = d.codigos.find((x) => x.codigo === codigo.toUpperCase());
  if (!e) { console.error(`código ${codigo} desconocido`); process.exit(1); }
  if (e.approved !== true && estadoDe(e).estado === 'vencido') { console.error(`código ${codigo} vencido`); process.exit(1); }
  e.approved = true;
  if (usuario) { e.usuario = usuario; e.clave = clave; }
  escribir(dataDir, d);
  console.log(`código ${e.codigo}: ${estadoDe(e).estado}`);
}
