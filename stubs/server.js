// Stand-in for the app's servers on this machine (content panel, device activation, matches, P2P tracker),
// one HTTP server on PORT (default 8090). The app reaches it through the system property
// app.servidor=http://127.0.0.1:PORT. Each part is a module in this folder; data lives in stubs/data.
const http = require('http');
const path = require('path');

const port = Number(process.env.PORT || 8090);
const dataDir = process.env.STUB_DATA || path.join(__dirname, 'data');
const parts = ['content', 'activation', 'matches', 'tracker']
  .map((name) => { try { return require('./' + name); } catch (e) { if (e.code !== 'MODULE_NOT_FOUND' || !e.message.includes(`'./${name}'`)) throw e; return null; } })
  .filter(Boolean)
  .map((make) => make(dataDir));

const server = http.createServer(async (req, res) => {
  const url = new URL(req.url, `http://${req.headers.host || 'localhost'}`);
  try {
    for (const part of parts) {
      if (part.handle && (await part.handle(req, res, url))) return;
    }
    res.writeHead(404, { 'Content-Type': 'text/plain' });
    res.end('not found');
  } catch (e) {
    res.writeHead(500, { 'Content-Type': 'text/plain' });
    res.end(String(e));
  }
});
for (const part of parts) if (part.attach) part.attach(server);
server.listen(port, '127.0.0.1', () => console.log(`stubs listening on ${port}`));
