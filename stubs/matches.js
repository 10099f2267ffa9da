// Stand-in for the panel's match schedule (app.matches.MatchRepository in the app).
//   GET /api/matches?app=NAME[&date=yyyy-MM-dd]  -> {matches: [...]}, date defaults to today in La Paz
// Fixtures live in data/matches.json as a day offset from today plus a local kick-off time
// (America/La_Paz, UTC-4, no daylight saving); channel labels come from data/live.json. Every answer
// is computed from those files and the clock: the kick-off timestamp, the status (NS before the
// start, 1H / HT / 2H with the elapsed minute while it runs, FT after; a fixed "estado" such as PST
// or CANC wins), and the score counting only the goals whose minute has already been played. A
// "hora" of "+N" is a kick-off N minutes after the first request for the schedule, so that a
// reminder comes due within minutes.
const fs = require('fs');
const path = require('path');

const ZONA_MS = -4 * 3600 * 1000;  // La Paz = UTC-4
const DIA_MS = 86400 * 1000;
let primeraConsulta = null;
const LARGO = { NS: 'Not Started', '1H': 'First Half', HT: 'Halftime', '2H': 'Second Half', FT: 'Match Finished',
  LIVE: 'In Progress', PST: 'Match Postponed', CANC: 'Match Cancelled' };

function leer(dataDir, nombre, vacio) {
  try { return JSON.parse(fs.readFileSync(path.join(dataDir, nombre), 'utf8')); } catch (e) {
    if (e.code === 'ENOENT') return vacio;
    throw e;
  }
}

// Medianoche (epoch ms) del día local de La Paz que contiene el instante t.
const medianoche = (t) => Math.floor((t + ZONA_MS) / DIA_MS) * DIA_MS - ZONA_MS;

// Estado, minuto y goles de un partido a los `min` minutos de su inicio.
function estadoEn(p, min) {
  if (p.estado) return { short: p.estado, elapsed: null, jugado: null };
  if (min < 0) return { short: 'NS', elapsed: null, jugado: null };
  if (p.propio) return min < (p.duracion || 90) ? { short: 'LIVE', elapsed: null, jugado: null } : { short: 'FT', elapsed: null, jugado: null };
  if (min < 45) return { short: '1H', elapsed: Math.floor(min) + 1, jugado: Math.floor(min) + 1 };
  if (min < 60) return { short: 'HT', elapsed: 45, jugado: 45 };
  if (min < 110) { const e = Math.min(90, 46 + Math.floor(min - 60)); return { short: '2H', elapsed: e, jugado: e }; }
  return { short: 'FT', elapsed: 90, jugado: 90 };
}

function partido(p, hoy, ahora, nombres) {
  const [h, m] = String(p.hora || '00:00').split(':').map(Number);
  const minutos = String(p.hora).startsWith('+') ? (primeraConsulta - hoy) / 60000 + Number(p.hora.slice(1)) : h * 60 + m;
  const inicio = hoy + (p.dia || 0) * DIA_MS + Math.round(minutos) * 60000;
  const est = estadoEn(p, (ahora - inicio) / 60000);
  const goles = (lado) => (p.goles || []).filter((g) => g.lado === lado && g.minuto <= est.jugado).length;
  return {
    fixture_id: p.id,
    title: p.local,
    timestamp: Math.floor(inicio / 1000),
    league: { name: p.liga || '', logo: null },
    teams: { home: { name: p.local, logo: null }, away: { name: p.visitante || '', logo: null } },
    status: { short: est.short, long: LARGO[est.short] || est.short, elapsed: est.elapsed },
    goals: est.jugado == null ? { home: null, away: null } : { home: goles('home'), away: goles('away') },
    own: !!p.propio,
    no_signal: !(p.canales || []).length,
    channels: (p.canales || []).map((id) => ({ stream_id: id, label: nombres.get(id) || `Canal ${id}` })),
  };
}

module.exports = (dataDir) => ({
  handle: async (req, res, url) => {
    if (req.method !== 'GET' || url.pathname !== '/api/matches') return false;
    const ahora = Date.now();
    primeraConsulta ??= ahora;
    const hoy = medianoche(ahora);
    const fecha = url.searchParams.get('date');
    let dia = hoy;
    if (fecha) {
      const f = /^(\d{4})-(\d{2})-(\d{2})$/.exec(fecha);
      if (!f) {
        res.writeHead(400, { 'Content-Type': 'application/json' });
        res.end(JSON.stringify({ error: 'date debe ser yyyy-MM-dd' }));
        return true;
      }
      dia = Date.UTC(+f[1], +f[2] - 1, +f[3]) - ZONA_MS;
    }
    const offset = Math.round((dia - hoy) / DIA_MS);
    const nombres = new Map(leer(dataDir, 'live.json', []).map((c) => [c.id, c.nombre]));
    const matches = (leer(dataDir, 'matches.json', { partidos: [] }).partidos || [])
      .filter((p) => (p.dia || 0) === offset)
      .map((p) => partido(p, hoy, ahora, nombres));
    res.writeHead(200, { 'Content-Type': 'application/json; charset=utf-8' });
    res.end(JSON.stringify({ app: url.searchParams.get('app'), date: new Date(dia - ZONA_MS).toISOString().slice(0, 10), matches }));
    return true;
  },
});
