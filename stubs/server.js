// Stand-in for the feedback server: in-memory HTTP API + socket.io push for the Android SDK (dev/test only).
'use strict';
const http = require('http'), fs = require('fs'), os = require('os'), path = require('path'), crypto = require('crypto');
const Busboy = require('busboy'), { Server } = require('socket.io');

const argv = process.argv.slice(2), arg = (n) => { const i = argv.indexOf('--' + n); return i >= 0 ? argv[i + 1] : undefined; };
const PORT = Number(arg('port') || process.env.PORT || 8085);
const CLIENT_ID = arg('client-id') || process.env.CLIENT_ID, CLIENT_SECRET = arg('client-secret') || process.env.CLIENT_SECRET;
const ARCHIVED = argv.includes('--archived');
if (!CLIENT_ID || !CLIENT_SECRET) { console.error('usage: node server.js --port N --client-id ID --client-secret SECRET [--archived]'); process.exit(2); }

const S = { apps: [], users: {}, tickets: {}, reports: [], tokens: new Set(), branding: { color: '#3F51B5', slogan: 'How can we help?' } };
const seq = {}; const newId = (p) => p + (seq[p] = (seq[p] || 0) + 1);
const uploadDir = fs.mkdtempSync(path.join(os.tmpdir(), 'feedback-stub-'));

const userOut = (u) => ({ id: u.id, end_user_id: u.end_user_id, metadata: u.metadata });
function ticketOut(t) {
  const ops = t.messages.filter((m) => m.sender_id === 'operator');
  const participants = [{ id: t.user_id, role: 'MOBILE_SDK' }];
  if (ops.length) participants.push({ id: 'operator', role: 'OPERATOR' });
  return { id: t.id, title: t.title, unread: ops.some((m) => m.timestamp > t.read_at), messages: t.messages, participants };
}
function createTicket(userId, title) {
  const t = { id: newId('t'), user_id: userId, title: String(title ?? ''), messages: [], read_at: 0 };
  return (S.tickets[t.id] = t);
}
function addMessage(t, sender, text) {
  const m = { id: newId('m'), ticket_id: t.id, sender_id: String(sender ?? ''), message: String(text ?? ''), timestamp: Date.now() };
  t.messages.push(m); return m;
}
function setUser(u, b) {
  Object.assign(u, { end_user_id: b.end_user_id ?? '', metadata: b.metadata || {}, bundle_id: b.bundle_id, os: b.os, platform: b.platform });
}

function readBody(req) {
  return new Promise((ok, fail) => {
    const chunks = []; req.on('data', (c) => chunks.push(c)); req.on('error', fail);
    req.on('end', () => {
      const s = Buffer.concat(chunks).toString('utf8'), ct = req.headers['content-type'] || '';
      if (ct.includes('application/x-www-form-urlencoded')) return ok(Object.fromEntries(new URLSearchParams(s)));
      try { ok(s ? Object(JSON.parse(s)) : {}); } catch { fail(Object.assign(new Error('bad json'), { status: 400 })); }
    });
  });
}

function readMultipart(req) {
  return new Promise((ok, fail) => {
    let bb; try { bb = Busboy({ headers: req.headers }); } catch { return fail(Object.assign(new Error('not multipart'), { status: 400 })); }
    const fields = {}, files = [], writes = [];
    bb.on('field', (name, val) => { fields[name] = val; });
    bb.on('file', (name, stream, info) => {
      if (name !== 'files') return stream.resume();
      const f = { filename: info.filename, content_type: info.mimeType, size: 0, path: path.join(uploadDir, newId('f') + '-' + path.basename(info.filename || 'file')) };
      files.push(f); stream.on('data', (c) => { f.size += c.length; });
      const out = fs.createWriteStream(f.path); stream.pipe(out);
      writes.push(new Promise((r, j) => { out.on('finish', r); out.on('error', j); }));
    });
    bb.on('error', fail);
    bb.on('close', () => Promise.all(writes).then(() => ok({ fields, files }), fail));
    req.pipe(bb);
  });
}

const routes = [];
const on = (method, pattern, fn) => routes.push({ method, re: new RegExp('^' + pattern.replace(/:\w+/g, '([^/]+)') + '$'), fn });

on('POST', '/auth/oauth2/token', async (req) => {
  const b = await readBody(req);
  if (b.grant_type !== 'client_credentials' || b.client_id !== CLIENT_ID || b.client_secret !== CLIENT_SECRET) return [401, { error: 'invalid_client' }];
  const token = crypto.randomBytes(24).toString('hex'); S.tokens.add(token);
  return [200, { access_token: token, expires_in: 3600 }];
});
on('POST', '/api/apps', async (req) => {
  const b = await readBody(req);
  if (ARCHIVED) return [404, { error: 'app_archived' }];
  S.apps.push({ bundle_id: b.bundle_id, platform: b.platform, os: b.os, at: Date.now() });
  return [200, {}];
});
on('POST', '/api/users', async (req) => {
  const u = { id: newId('u') }; setUser(u, await readBody(req));
  return [200, userOut((S.users[u.id] = u))];
});
on('PUT', '/api/users/:id', async (req, id) => {
  const b = await readBody(req), u = S.users[id];
  if (!u) return [404, { error: 'no_such_user' }];
  if (b.end_user_id && Object.values(S.users).some((o) => o.id !== id && o.end_user_id === b.end_user_id)) return [403, { error: 'end_user_id_taken' }];
  setUser(u, b); return [200, userOut(u)];
});
on('GET', '/api/users/:id/tickets', async (req, id) => [200, Object.values(S.tickets).filter((t) => t.user_id === id).map(ticketOut)]);
on('GET', '/api/branding', async () => [200, { ...S.branding }]);
on('POST', '/api/tickets/:id/messages', async (req, id) => {
  const b = await readBody(req), t = S.tickets[id];
  return t ? [200, addMessage(t, b.sender_id, b.message)] : [404, { error: 'no_such_ticket' }];
});
on('POST', '/api/tickets/:id/read', async (req, id) => {
  const b = await readBody(req), t = S.tickets[id];
  if (!t) return [404, { error: 'no_such_ticket' }];
  t.read_at = Date.now(); t.read_by = b.sender_id; return [200, {}];
});
on('POST', '/api/reports', async (req) => {
  const { fields: f, files } = await readMultipart(req);
  const r = { id: newId('r'), description: f.description ?? '', email: f.email ?? '', feedback_type_id: f.feedback_type_id ?? null, user_id: f.user_id ?? '', files, ticket_id: null, at: Date.now() };
  const u = r.user_id && S.users[r.user_id];
  if (u) { const t = createTicket(u.id, r.description.slice(0, 60)); addMessage(t, u.id, r.description); r.ticket_id = t.id; }
  S.reports.push(r); return [200, { ticket_id: r.ticket_id }];
});

on('GET', '/operator/state', async () => [200, { ...S, tokens: S.tokens.size, tickets: Object.values(S.tickets).map((t) => ({ ...t, ...ticketOut(t) })) }]);
on('POST', '/operator/tickets', async (req) => {
  const b = await readBody(req);
  return S.users[b.user_id] ? [200, ticketOut(createTicket(b.user_id, b.title))] : [404, { error: 'no_such_user' }];
});
on('POST', '/operator/tickets/:id/messages', async (req, id) => {
  const b = await readBody(req), t = S.tickets[id];
  if (!t) return [404, { error: 'no_such_ticket' }];
  const m = addMessage(t, 'operator', b.message);
  io.to(t.user_id).emit('chat_message', { ticket_id: t.id, ticket_title: t.title, message: m });
  return [200, m];
});
on('POST', '/operator/branding', async (req) => {
  const b = await readBody(req);
  for (const k of ['color', 'slogan']) if (typeof b[k] === 'string') S.branding[k] = b[k];
  return [200, { ...S.branding }];
});

const bearerOk = (req) => { const m = /^Bearer (.+)$/.exec(req.headers.authorization || ''); return !!m && S.tokens.has(m[1]); };

const server = http.createServer(async (req, res) => {
  const p = new URL(req.url, 'http://x').pathname;
  res.on('finish', () => console.log(`${req.method} ${p} ${res.statusCode}`));
  let status = 404, body = { error: 'not_found' };
  try {
    if (p.startsWith('/api/') && !bearerOk(req)) { status = 401; body = { error: 'unauthorized' }; req.resume(); }
    else for (const r of routes) {
      const m = r.method === req.method && r.re.exec(p);
      if (m) { [status, body] = await r.fn(req, ...m.slice(1).map(decodeURIComponent)); break; }
    }
  } catch (e) { status = e.status || 500; body = { error: e.message }; }
  if (status === 404 && body.error === 'not_found') req.resume();
  res.writeHead(status, { 'Content-Type': 'application/json' }).end(JSON.stringify(body));
});

const io = new Server(server);
io.use((socket, next) => {
  if (S.tokens.has(socket.handshake.query.token)) return next();
  console.log('socket refused (bad token)'); next(new Error('unauthorized'));
});
io.on('connection', (socket) => {
  const uid = String(socket.handshake.query.user_id || '');
  if (uid) socket.join(uid);
  console.log(`socket connect ${socket.id} user=${uid}`);
  socket.on('disconnect', (why) => console.log(`socket disconnect ${socket.id} user=${uid} (${why})`));
});

server.listen(PORT, '127.0.0.1', () => console.log(`feedback stub on http://127.0.0.1:${server.address().port} uploads=${uploadDir}${ARCHIVED ? ' (archived)' : ''}`));
