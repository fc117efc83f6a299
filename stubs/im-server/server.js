// A stand-in for the SDK's real chat server, which cannot be had here; it serves the tests and the
// example. Protocol: shared/PROTOCOL.md. Users, teams, rooms and push settings come from
// data.json; everything else lives in memory and is computed from what clients do.
// Usage: node server.js <port>   (port 0 picks a free one; prints "listening <port>")
'use strict';
const http = require('http');
const crypto = require('crypto');
const { Server } = require('socket.io');
const DATA = require('./data.json');

// ---- wire encoding: enc(s) = B64(K + B64(K + s + K) + K) ----
const K = '123a56788765a321';
const b64 = (s) => Buffer.from(s, 'utf8').toString('base64');
const unb64 = (s) => Buffer.from(s, 'base64').toString('utf8');
const unwrap = (s) => {
  if (s.startsWith(K)) s = s.slice(K.length);
  if (s.endsWith(K)) s = s.slice(0, -K.length);
  return s;
};
const enc = (s) => b64(K + b64(K + s + K) + K);
const dec = (c) => unwrap(unb64(unwrap(unb64(c))));
// The Java client's query handling turns '+' into ' ' and drops '=' padding: undo both.
const fixQuery = (q) => {
  q = String(q || '').replace(/ /g, '+');
  while (q.length % 4) q += '=';
  return q;
};

// ---- static data ----
const users = {}, teams = {}, rooms = {};
for (const u of DATA.users) users[u.accid] = { token: u.token, info: u.info };
for (const t of DATA.teams) { const { members, ...info } = t; teams[t.id] = { members, info }; }
for (const r of DATA.rooms) rooms[r.id] = { info: r, members: new Set() };

// ---- in-memory state ----
const sessions = new Map(); // accid -> Set of live sessions {accid, socket, device, subs}
const msgs = new Map();     // message id -> stored row (shared by everyone's history)
const files = new Map();    // bucket path -> {body, type}
const state = {};           // accid -> per-user state
let refuseUpload = false, refuseTokens = 0, lastTime = 0, port = 0;
const st = (a) => state[a] || (state[a] = {
  convs: {}, tops: [], dp2p: [], dteam: [], tokens: null, uploads: [], hist: {}, queue: [],
});
const key = (type, id) => `${type}:${id}`;
// The conversation id of a row as user `u` sees it.
const cid = (u, m) => (m.conversationType === '0' ? (m.from === u ? m.to : m.from) : m.to);

const live = (a) => [...(sessions.get(a) || [])];
const push = (s, event, data) => s.socket && s.socket.emit('server', { content: enc(JSON.stringify({ event, data })) });
const pushUser = (a, event, data, except) => live(a).forEach((s) => s !== except && push(s, event, data));
const pushSubscribers = (a, event) => {
  for (const set of sessions.values()) for (const s of set) if (s.subs.has(a)) push(s, event, { user: a });
};
const ok = (data = {}) => ({ code: 200, msg: '', data });
const fail = (code, msg) => ({ code, msg, data: {} });

function participants(m) { // everyone but the sender who should receive row m
  if (m.conversationType === '0') return m.to === m.from ? [] : [m.to];
  if (m.conversationType === '1') return teams[m.to].members.filter((x) => x !== m.from);
  return [...rooms[m.to].members].filter((x) => x !== m.from);
}
function toInfoOf(type, id) {
  if (type === '0') return users[id] && users[id].info;
  if (type === '1') return teams[id] && teams[id].info;
  if (type === '2') return rooms[id] && rooms[id].info;
}
function conv(a, type, id) {
  const c = st(a).convs;
  return c[key(type, id)] || (c[key(type, id)] = { conversationID: id, conversationType: type, unReadCount: 0, time: 0 });
}
function listUpdate(s, list, ev, field) { pushUser(s.accid, ev, { [field]: list }); return ok(); }
const setIn = (list, id, on) => { const i = list.indexOf(id); if (on && i < 0) list.push(id); if (!on && i >= 0) list.splice(i, 1); };
const parseList = (v) => (Array.isArray(v) ? v : JSON.parse(v || '[]')).map(String);

// ---- requests: handler(session, data) -> {code, msg, data} ----
const handlers = {
  queryConversations(s) {
    const list = Object.values(st(s.accid).convs).sort((x, y) => y.time - x.time).map((c) => ({
      conversationID: c.conversationID, conversationType: c.conversationType, unReadCount: String(c.unReadCount),
    }));
    return ok({ conversations: list });
  },
  queryMessages(s, d) {
    const t = Number(d.time) || 0, limit = Number(d.limit) || 100;
    let rows = (st(s.accid).hist[key(String(d.conversationType), String(d.conversationID))] || [])
      .map((id) => msgs.get(id)).sort((x, y) => y.time - x.time);
    if (String(d.queryDirection || '1') === '2') rows = rows.filter((m) => m.time > t).slice(-limit);
    else rows = rows.filter((m) => !t || m.time < t).slice(0, limit);
    return ok({ messages: rows });
  },
  sendMessage(s, d) {
    const m0 = typeof d.message === 'string' ? JSON.parse(d.message) : d.message;
    if (!m0 || !m0.id) return fail(400, 'message required');
    if (msgs.has(m0.id)) { const m = msgs.get(m0.id); return ok({ time: m.time, toInfo: m.toInfo }); }
    const type = String(m0.conversationType), to = String(m0.to), toInfo = toInfoOf(type, to);
    if (!toInfo) return fail(404, `unknown recipient ${to}`);
    if (type === '1' && !teams[to].members.includes(s.accid)) return fail(403, 'not a team member');
    const m = { ...m0, conversationType: type, to, from: s.accid, fromInfo: users[s.accid].info, toInfo,
      time: (lastTime = Math.max(Date.now(), lastTime + 1)), messageState: '2', isRevoke: '0' };
    delete m.t_id; delete m.localExt;
    msgs.set(m.id, m);
    for (const u of [s.accid, ...participants(m)]) {
      const h = st(u).hist, k = key(type, cid(u, m));
      (h[k] || (h[k] = [])).push(m.id);
      if (type === '2') continue;
      const c = conv(u, type, cid(u, m));
      c.time = m.time;
      if (u !== s.accid) c.unReadCount++;
    }
    for (const u of participants(m)) {
      if (sessions.has(u)) pushUser(u, 'message', { messages: [m] });
      else if (type !== '2') st(u).queue.push(m);
    }
    pushUser(s.accid, 'message_sync', { messages: [m] }, s);
    return ok({ time: m.time, toInfo });
  },
  sendMessageReceipt(s, d) {
    const type = String(d.conversationType), id = String(d.conversationID), u = s.accid;
    for (const mid of st(u).hist[key(type, id)] || []) {
      const m = msgs.get(mid);
      if (m.from !== u && m.messageState === '2') m.messageState = '3';
    }
    if (st(u).convs[key(type, id)]) st(u).convs[key(type, id)].unReadCount = 0;
    if (type === '0') pushUser(id, 'receipt_p2p', { conversationIDs: [u] });
    else if (type === '1' && teams[id]) teams[id].members.forEach((x) => x !== u && pushUser(x, 'receipt_team', { conversationIDs: [id] }));
    else if (type === '2' && rooms[id]) rooms[id].members.forEach((x) => x !== u && pushUser(x, 'receipt_room', { conversationIDs: [id] }));
    return ok();
  },
  sendMessageRevoke(s, d) {
    const m = msgs.get(String(d.messageID));
    if (!m) return fail(404, 'message not found');
    if (m.from !== s.accid) return fail(403, 'only the sender can revoke');
    m.isRevoke = '1';
    const item = (u) => ({ messages: [{ messageID: m.id, conversationID: cid(u, m), conversationType: m.conversationType }] });
    for (const u of participants(m)) pushUser(u, 'revoke', item(u));
    pushUser(s.accid, 'revoke_sync', item(s.accid), s);
    return ok();
  },
  clearServerHistory(s, d) {
    delete st(s.accid).hist[key(String(d.conversationType), String(d.conversationID))];
    return ok();
  },
  queryUserInfo: (s, d) => (users[d.accid] ? ok({ user: users[d.accid].info }) : fail(404, `user ${d.accid} not found`)),
  queryTeamInfo: (s, d) => (teams[d.teamID] ? ok({ team: teams[d.teamID].info }) : fail(404, `team ${d.teamID} not found`)),
  queryRoomInfo: (s, d) => (rooms[d.roomID] ? ok({ room: rooms[d.roomID].info }) : fail(404, `room ${d.roomID} not found`)),
  joinRoom(s, d) {
    if (!rooms[d.roomID]) return fail(404, `room ${d.roomID} not found`);
    rooms[d.roomID].members.add(s.accid);
    return ok();
  },
  leaveRoom(s, d) {
    if (!rooms[d.roomID]) return fail(404, `room ${d.roomID} not found`);
    rooms[d.roomID].members.delete(s.accid);
    return ok();
  },
  disturb: (s, d, on = true) => {
    const team = String(d.conversationType) === '1', u = st(s.accid), list = team ? u.dteam : u.dp2p;
    setIn(list, String(d.conversationID), on);
    const f = team ? 'disturbs_team' : 'disturbs_p2p';
    return listUpdate(s, list, `${f}_update`, f);
  },
  unDisturb: (s, d) => handlers.disturb(s, d, false),
  topping: (s, d, on = true) => {
    setIn(st(s.accid).tops, String(d.conversationID), on);
    return listUpdate(s, st(s.accid).tops, 'conversation_top_update', 'conversationTops');
  },
  unTopping: (s, d) => handlers.topping(s, d, false),
  deleteConversation(s, d) {
    delete st(s.accid).convs[key(String(d.conversationType), String(d.conversationID))];
    return ok();
  },
  clearUnreadCount(s, d) {
    const c = st(s.accid).convs[key(String(d.conversationType), String(d.conversationID))];
    if (c) c.unReadCount = 0;
    return ok();
  },
  clearAllUnreadCount(s) {
    Object.values(st(s.accid).convs).forEach((c) => { c.unReadCount = 0; });
    return ok();
  },
  register_online(s, d) { parseList(d.users).forEach((x) => s.subs.add(x)); return ok(); },
  register_offline(s, d) { parseList(d.users).forEach((x) => s.subs.delete(x)); return ok(); },
  reportTokens(s, d) {
    if (refuseTokens > 0) { refuseTokens--; return fail(503, 'tokens refused'); }
    st(s.accid).tokens = { yPushAppKey: d.yPushAppKey, tokens: d.tokens };
    return ok();
  },
  prepareFileUpload(s, d) {
    if (refuseUpload) return fail(403, 'upload refused');
    if (Number(d.sizeKB) > 10240) return fail(413, 'file too large');
    return ok();
  },
  finishFileUpload(s, d) { st(s.accid).uploads.push(String(d.url)); return ok(); },
};

function handle(s, event, data) {
  const h = Object.prototype.hasOwnProperty.call(handlers, event) && handlers[event];
  if (!h) return fail(404, `unknown event ${event}`);
  try { return h(s, data || {}); } catch (e) { return fail(400, `bad request: ${e.message}`); }
}

// ---- socket.io: login, requests, disconnect ----
function onConnection(socket) {
  let q = null;
  try { q = JSON.parse(dec(fixQuery(socket.handshake.query.query))); } catch (e) { /* bad query */ }
  const close = () => setTimeout(() => socket.disconnect(true), 100);
  const s = { accid: q && q.accid, socket, device: (q && q.device) || 'unknown', subs: new Set() };
  if (!q || !users[q.accid] || users[q.accid].token !== q.token) {
    push(s, ...(q && q.isReconnect === '1' ? ['kick', { device: s.device }] : ['loginFailed', { msg: 'invalid accid or token' }]));
    return close();
  }
  const a = q.accid, old = live(a);
  if (q.isReconnect !== '1') {
    for (const o of old) { sessions.get(a).delete(o); push(o, 'kick', { device: s.device }); setTimeout(() => o.socket.disconnect(true), 100); }
  }
  if (!sessions.has(a)) sessions.set(a, new Set());
  sessions.get(a).add(s);
  if (!old.length) pushSubscribers(a, 'event_online');
  const u = st(a), base = `http://127.0.0.1:${port}`;
  push(s, 'loginSuccess', {
    user: users[a].info, conversationTops: u.tops, disturbs_p2p: u.dp2p, disturbs_team: u.dteam,
    oss: { ossEndpoint: base, bucketName: 'yim', cdnPath: `${base}/yim`, accessKey: 'stub-access-key', accessSecret: 'stub-access-secret', secureToken: 'stub-secure-token' },
    push: DATA.push,
  });
  if (u.queue.length) { push(s, 'message_sync', { messages: u.queue }); u.queue = []; }

  socket.on('client', (p, ack) => {
    let r;
    try {
      const body = JSON.parse(dec(String((typeof p === 'string' ? JSON.parse(p) : p).content)));
      r = handle(s, body.event, body.data);
    } catch (e) { r = fail(400, 'undecodable request'); }
    if (typeof ack === 'function') ack({ content: enc(JSON.stringify(r)) });
  });
  socket.on('disconnect', () => {
    const set = sessions.get(a);
    if (set && set.delete(s) && set.size === 0) { sessions.delete(a); pushSubscribers(a, 'event_offline'); }
  });
}

// ---- HTTP: operator API and the OSS bucket stand-in ----
const admin = {
  as: (b) => (users[b.accid] ? handle({ accid: b.accid, socket: null, subs: new Set() }, b.event, b.data) : fail(404, 'unknown accid')),
  broadcast: (b) => { for (const a of sessions.keys()) pushUser(a, 'broadcast', { message: b.message }); },
  notification: (b) => pushUser(b.to, 'notification', { message: b.message }),
  push: (b) => pushUser(b.to, 'push', { message: b.message }),
  update_user: (b) => {
    if (!users[b.accid]) return { ok: false, msg: 'unknown accid' };
    users[b.accid].info = b.user;
    pushUser(b.accid, 'update_user', { user: b.user });
  },
  kick_room: (b) => { if (rooms[b.roomID]) rooms[b.roomID].members.delete(b.accid); pushUser(b.accid, 'kick_room', { roomID: b.roomID }); },
  close_room: (b) => {
    const r = rooms[b.roomID];
    if (!r) return { ok: false, msg: 'unknown room' };
    r.members.forEach((a) => pushUser(a, 'close_room', { roomID: b.roomID }));
    r.members.clear();
  },
  drop: (b) => live(b.accid).forEach((s) => s.socket.disconnect(true)),
  refuse_upload: (b) => { refuseUpload = !!b.refuse; },
  refuse_tokens: (b) => { refuseTokens = Number(b.count) || 0; }, // refuse the next `count` reportTokens
  reset: () => { // back to data.json alone, so each test starts from the same server
    for (const set of sessions.values()) for (const s of set) s.socket.disconnect(true);
    sessions.clear(); msgs.clear(); files.clear(); refuseUpload = false; refuseTokens = 0;
    for (const a of Object.keys(state)) delete state[a];
    for (const u of DATA.users) users[u.accid].info = u.info;
    for (const r of Object.values(rooms)) r.members.clear();
  },
};

function userState(a) {
  const u = st(a), history = {};
  for (const k of Object.keys(u.hist)) history[k] = u.hist[k].length;
  return {
    accid: a, sessions: live(a).length, queued: u.queue.length, tops: u.tops, disturbs_p2p: u.dp2p, disturbs_team: u.dteam,
    tokens: u.tokens, uploads: u.uploads, history,
    conversations: Object.values(u.convs).map((c) => ({ conversationID: c.conversationID, conversationType: c.conversationType, unReadCount: String(c.unReadCount) })),
    rooms: Object.keys(rooms).filter((r) => rooms[r].members.has(a)),
  };
}

function onRequest(req, res) {
  const chunks = [];
  req.on('data', (c) => chunks.push(c));
  req.on('end', () => {
    const body = Buffer.concat(chunks), url = new URL(req.url, 'http://x'), path = decodeURIComponent(url.pathname);
    const json = (code, o) => { res.writeHead(code, { 'Content-Type': 'application/json' }); res.end(JSON.stringify(o)); };
    if (path.startsWith('/admin/')) {
      const name = path.slice(7);
      if (req.method === 'GET' && name === 'state') return json(200, userState(url.searchParams.get('accid')));
      if (req.method !== 'POST' || !Object.prototype.hasOwnProperty.call(admin, name)) return json(404, { ok: false, msg: 'unknown route' });
      let b;
      try { b = JSON.parse(body.toString('utf8') || '{}'); } catch (e) { return json(400, { ok: false, msg: 'bad json' }); }
      return json(200, admin[name](b) || { ok: true });
    }
    if (req.method === 'PUT') {
      files.set(path, { body, type: req.headers['content-type'] || 'application/octet-stream' });
      res.writeHead(200, {
        ETag: `"${crypto.createHash('md5').update(body).digest('hex').toUpperCase()}"`,
        'x-oss-request-id': crypto.randomBytes(12).toString('hex').toUpperCase(), 'Content-Length': 0,
      });
      return res.end();
    }
    if (req.method === 'GET' || req.method === 'HEAD') {
      const f = files.get(path);
      if (!f) { res.writeHead(404); return res.end(); }
      res.writeHead(200, { 'Content-Type': f.type, 'Content-Length': f.body.length });
      return res.end(req.method === 'GET' ? f.body : undefined);
    }
    res.writeHead(405); res.end();
  });
}

const server = http.createServer(onRequest);
new Server(server, { allowEIO3: true }).on('connection', onConnection);
server.listen(Number(process.argv[2] || 0), '127.0.0.1', () => {
  port = server.address().port;
  console.log(`listening ${port}`);
});
