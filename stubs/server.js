// Stand-in for the app's backend, which can't be had: a small working server for the calls
// ApiClient makes, with in-memory state loaded from seed.json. Node 20, no packages.
// Usage: node stubs/server.js [port]   (port 0 picks a free one; the port is printed on start)
'use strict';
const http = require('http');
const fs = require('fs');
const path = require('path');
const crypto = require('crypto');

const db = JSON.parse(fs.readFileSync(path.join(__dirname, 'seed.json'), 'utf8'));
const tokens = new Map();
const media = new Map();
// Seed videos play the app's own intro clip, with its artwork as covers.
const res = path.join(__dirname, '..', 'src', 'main', 'res');
media.set('/media/intro_kick.mp4', fs.readFileSync(path.join(res, 'raw', 'intro_kick.mp4')));
for (const name of ['sunset_people_sun_men', 'bg_team', 'pic_personal_top']) {
  media.set(`/media/${name}.png`, fs.readFileSync(path.join(res, 'drawable', `${name}.png`)));
}

const pad = (n) => String(n).padStart(2, '0');
const day = (d) => `${d.getFullYear()}-${pad(d.getMonth() + 1)}-${pad(d.getDate())}`;
const now = () => { const d = new Date(); return `${day(d)} ${pad(d.getHours())}:${pad(d.getMinutes())}:${pad(d.getSeconds())}`; };
const ok = (msg, extra) => ({ success: true, msg, ...extra });
const fail = (msg) => ({ success: false, msg });
const list = (datas, count) => ok('查询成功', { datas: count > 0 ? datas.slice(0, count) : datas, total: datas.length });
const nextId = (items, key) => items.reduce((max, item) => Math.max(max, item[key]), 0) + 1;

const userById = (id) => db.users.find((u) => u.usersId === Number(id));
const teamsOf = (uid) => db.teams.filter((t) => t.members.some((m) => m.userId === uid));
const isMember = (teamId, uid) => teamsOf(uid).some((t) => t.teamId === Number(teamId));
const mainTeam = (uid) => (teamsOf(uid)[0] || {}).teamName || '';
const follows = (from, to) => db.follows.some(([a, b]) => a === from && b === to);
const count = (obj, value) => Object.values(obj).filter((v) => v === value).length;

function userView(u) {
  return {
    usersId: u.usersId, userName: u.userName, mainTeamName: mainTeam(u.usersId), position: u.position,
    userHeight: u.userHeight, userWeight: u.userWeight, location: u.city, signature: u.signature,
    goalCount: u.goalCount, assists: u.assists,
    mainTeamAttendCount: db.matches.filter((m) => m.attended.includes(u.usersId)).length,
    followCount: db.follows.filter(([a]) => a === u.usersId).length,
    fansCount: db.follows.filter(([, b]) => b === u.usersId).length,
    tweetCount: db.tweets.filter((t) => t.userId === u.usersId).length,
    videoCount: db.videos.filter((v) => v.userId === u.usersId).length,
  };
}

function matchView(m, uid) {
  const state = m.states[uid];
  return {
    matchId: m.matchId, teamId: m.teamId, title: m.title || '', matchTitle: m.title || '', teamAname: m.teamAname, teamBname: m.teamBname,
    matchType: m.matchType, matchTime: m.matchTime, pitchName: m.pitchName, description: m.description,
    signUpCount: count(m.states, 0), pendingCount: count(m.states, 1), leaveCount: count(m.states, 3),
    userState: state === undefined ? 2 : state, leaveReason: state === 3 ? m.reasons[uid] : '',
    attended: m.attended.includes(uid),
  };
}

function tweetView(t, uid) {
  const author = userById(t.userId);
  return {
    tId: t.tId, content: t.content, imgUrl: t.imgUrl, createUserId: t.userId, userName: author.userName,
    teamName: mainTeam(t.userId), createTime: t.createTime, praiseCount: t.praisedBy.length,
    commentCount: db.comments.filter((c) => c.tId === t.tId).length,
    praised: t.praisedBy.includes(uid) ? 1 : 0, followed: follows(uid, t.userId) ? 1 : 0,
  };
}

function videoView(v, uid) {
  return {
    videoId: v.videoId, title: v.title, tweetsContent: v.tweetsContent, userId: v.userId,
    userName: userById(v.userId).userName, teamName: mainTeam(v.userId), videoUrl: v.videoUrl, picUrl: v.picUrl,
    videoLength: v.videoLength, playTimes: v.playTimes, praiseCount: v.praisedBy.length,
    commentCount: db.videoComments.filter((c) => c.videoId === v.videoId).length,
    praised: v.praisedBy.includes(uid) ? 1 : 0, createTime: v.createTime,
  };
}

const pitchView = (p, uid) => ({ ...p, isFavorite: db.pitchFavorites.some(([u, id]) => u === uid && id === p.pitchId) ? 1 : 0 });
const champView = (c, uid) => ({ ...c, isFollow: db.championshipFollows.some(([u, id]) => u === uid && id === c.championshipId) ? 1 : 0 });
const newest = (items) => [...items].sort((a, b) => b.createTime.localeCompare(a.createTime));
const named = (ids) => ids.map((id) => ({ usersId: id, userName: userById(id).userName }));

function clockDays(days) {
  const d = new Date();
  if (!days.includes(day(d))) d.setDate(d.getDate() - 1);
  let n = 0;
  while (days.includes(day(d))) { n++; d.setDate(d.getDate() - 1); }
  return n;
}

function weekDays(days) {
  const names = ['周日', '周一', '周二', '周三', '周四', '周五', '周六'];
  const monday = new Date();
  monday.setDate(monday.getDate() - ((monday.getDay() + 6) % 7));
  const start = day(monday);
  return days.filter((d) => d >= start).sort().map((d) => names[new Date(`${d}T12:00:00`).getDay()]).join('、');
}

// A match action needs the match and the session user's membership of its team.
function withMatch(p, uid, action) {
  const m = db.matches.find((x) => x.matchId === Number(p.matchId));
  if (!m) return fail('比赛不存在');
  if (!isMember(m.teamId, uid)) return fail('你不是该球队成员，不能操作');
  return action(m);
}

function setState(m, uid, state, msg, reason) {
  m.states[uid] = state;
  if (reason !== undefined) m.reasons[uid] = reason;
  return ok(msg);
}

function store(file, fallbackName) {
  if (!file) return '';
  const url = `/media/${media.size + 1}-${path.basename(file.filename || fallbackName).replace(/[^\w.-]/g, '_')}`;
  media.set(url, file.data);
  return url;
}

function follow(uid, target, on) {
  const id = Number(target);
  if (!userById(id)) return fail('用户不存在');
  if (id === uid) return fail('不能关注自己');
  const has = follows(uid, id);
  if (on && has) return fail('已关注');
  if (on) db.follows.push([uid, id]);
  else db.follows = db.follows.filter(([a, b]) => !(a === uid && b === id));
  return ok(on ? '关注成功' : (has ? '已取消关注' : '未关注该用户'));
}

function toggle(items, key, uid, id, on) {
  const rest = items.filter(([u, x]) => !(u === uid && x === id));
  if (on) rest.push([uid, id]);
  db[key] = rest;
}

// Comments and praises work alike on tweets (keyed by tId) and videos (videoId).
const commentsOf = (comments, key, p) => list(comments.filter((c) => c[key] === Number(p[key]))
  .map((c) => ({ ...c, userName: userById(c.userId).userName })), Number(p.count));

function addComment(items, comments, key, p, uid, missing) {
  const id = Number(p[key]);
  if (!items.some((x) => x[key] === id)) return fail(missing);
  if (!(p.content || '').trim()) return fail('评论不能为空');
  comments.push({ [key]: id, userId: uid, content: p.content.trim(), createTime: now() });
  return ok('评论成功');
}

function togglePraise(items, key, p, uid, missing) {
  const item = items.find((x) => x[key] === Number(p[key]));
  if (!item) return fail(missing);
  item.praisedBy = item.praisedBy.filter((u) => u !== uid);
  if (p.cancel !== 'true') item.praisedBy.push(uid);
  return ok(p.cancel === 'true' ? '已取消点赞' : '点赞成功');
}

const api = {
  getMyTeams: (p, uid) => ok('查询成功', {
    datas: teamsOf(uid).map((t) => {
      const me = t.members.find((m) => m.userId === uid);
      return {
        teamMembersType: me.type, inTime: me.inTime,
        teamTeamMembersTeamInstance: { teamId: t.teamId, teamName: t.teamName, teamDesc: t.teamDesc, memberCount: t.members.length },
      };
    }),
  }),
  getSchedule: (p, uid) => {
    const ids = teamsOf(uid).map((t) => t.teamId);
    const mine = db.matches.filter((m) => ids.includes(m.teamId)).sort((a, b) => a.matchTime.localeCompare(b.matchTime));
    return list(mine.map((m) => matchView(m, uid)), Number(p.count));
  },
  getTeamSchedule: (p, uid) => ok('查询成功', {
    teamId: Number(p.teamId),
    datas: db.matches.filter((m) => m.teamId === Number(p.teamId)).map((m) => matchView(m, uid)),
  }),
  getMatchDetail: (p, uid) => {
    const m = db.matches.find((x) => x.matchId === Number(p.matchId));
    return m ? ok('查询成功', { data: matchView(m, uid) }) : fail('比赛不存在');
  },
  getMatchEvents: (p) => ok('查询成功', {
    datas: db.events.filter((e) => e.matchId === Number(p.matchId)).map((e) => ({ ...e, userName: userById(e.userId).userName })),
  }),
  getMatchMembers: (p) => {
    const m = db.matches.find((x) => x.matchId === Number(p.matchId));
    if (!m) return fail('比赛不存在');
    const team = db.teams.find((t) => t.teamId === m.teamId);
    const withState = (s) => Object.keys(m.states).filter((u) => m.states[u] === s)
      .map((u) => ({ usersId: Number(u), userName: userById(u).userName, reason: m.reasons[u] || '' }));
    return ok('查询成功', {
      signUpMembers: withState(0), pendingMembers: withState(1), leaveMembers: withState(3),
      unSignUpMembers: named(team.members.map((x) => x.userId).filter((u) => m.states[u] === undefined)),
    });
  },
  signUpMatch: (p, uid) => withMatch(p, uid, (m) => setState(m, uid, 0, '报名成功')),
  leaveMatch: (p, uid) => withMatch(p, uid, (m) => setState(m, uid, 3, '请假成功', p.reason || '')),
  pendingMatch: (p, uid) => withMatch(p, uid, (m) => setState(m, uid, 1, '已设为待定')),
  attendMatch: (p, uid) => withMatch(p, uid, (m) => {
    const revoke = p.revoke === 'true';
    m.attended = m.attended.filter((u) => u !== uid);
    if (!revoke) m.attended.push(uid);
    return ok(revoke ? '已取消签到' : '签到成功');
  }),
  createActivity: (p, uid) => {
    const team = db.teams.find((t) => t.teamId === Number(p.teamId));
    if (!team || !isMember(team.teamId, uid)) return fail('你不是该球队成员，不能创建活动');
    if (!p.title) return fail('请填写活动标题');
    const matchId = nextId(db.matches, 'matchId');
    db.matches.push({
      matchId, teamId: team.teamId, matchType: 128, title: p.title, teamAname: team.teamName, teamBname: '',
      matchTime: p.matchTime, pitchName: p.pitchName, description: p.description, states: {}, reasons: {}, attended: [],
    });
    return ok('活动创建成功', { data: { matchId } });
  },

  getNewestTweets: (p, uid) => list(newest(db.tweets).map((t) => tweetView(t, uid)), Number(p.count)),
  getChoiceTweets: (p, uid) => list(newest(db.tweets.filter((t) => t.choice)).map((t) => tweetView(t, uid)), Number(p.count)),
  getUserTweets: (p, uid) => list(newest(db.tweets.filter((t) => t.userId === Number(p.targetId))).map((t) => tweetView(t, uid)), Number(p.count)),
  getTweetComments: (p) => commentsOf(db.comments, 'tId', p),
  comment: (p, uid) => addComment(db.tweets, db.comments, 'tId', p, uid, '动态不存在'),
  praise: (p, uid) => togglePraise(db.tweets, 'tId', p, uid, '动态不存在'),
  publishTweet: (p, uid, files) => {
    const content = (p.content || '').trim();
    if (!content && !files.image) return fail('内容或图片至少填写一个');
    const tId = nextId(db.tweets, 'tId');
    db.tweets.push({ tId, userId: uid, content, imgUrl: store(files.image, 'image.jpg'), createTime: now(), choice: false, praisedBy: [] });
    return ok('发布成功', { data: { tId } });
  },

  getUserInfo: (p) => {
    const u = userById(p.targetId);
    return u ? ok('查询成功', { data: userView(u) }) : fail('用户不存在');
  },
  getFollowers: (p) => list(named(db.follows.filter(([, b]) => b === Number(p.targetId)).map(([a]) => a))),
  getFollowing: (p) => list(named(db.follows.filter(([a]) => a === Number(p.targetId)).map(([, b]) => b))),
  followUser: (p, uid) => follow(uid, p.targetId, true),
  unfollowUser: (p, uid) => follow(uid, p.targetId, false),

  getVideos: (p, uid) => list(newest(db.videos).map((v) => videoView(v, uid)), Number(p.count)),
  getMyVideos: (p, uid) => list(newest(db.videos.filter((v) => v.userId === uid)).map((v) => videoView(v, uid)), Number(p.count)),
  getVideoComments: (p) => commentsOf(db.videoComments, 'videoId', p),
  commentVideo: (p, uid) => addComment(db.videos, db.videoComments, 'videoId', p, uid, '视频不存在'),
  praiseVideo: (p, uid) => togglePraise(db.videos, 'videoId', p, uid, '视频不存在'),
  increaseVideoPlayTimes: (p) => {
    const v = db.videos.find((x) => x.videoId === Number(p.videoId));
    if (!v) return fail('视频不存在');
    v.playTimes++;
    return ok('播放次数已更新', { data: { playTimes: v.playTimes } });
  },
  uploadShortVideo: (p, uid, files) => {
    if (!files.video) return fail('没有收到视频文件');
    const videoId = nextId(db.videos, 'videoId');
    db.videos.push({
      videoId, userId: uid, title: p.title || '', tweetsContent: p.type || '', videoUrl: store(files.video, 'video.mp4'),
      picUrl: store(files.cover, 'cover.jpg'), videoLength: Number(p.videoLength) || 0, playTimes: 0, praisedBy: [], createTime: now(),
    });
    return ok('上传成功', { data: { videoId } });
  },

  clockIn: (p, uid) => {
    const days = db.clocks[uid] || (db.clocks[uid] = []);
    if (days.includes(day(new Date()))) return fail('今日已打卡');
    days.push(day(new Date()));
    db.coins[uid] = (db.coins[uid] || 0) + 10;
    return ok('打卡成功，球币 +10', { data: { basicAmount: 10, totalScore: db.coins[uid] } });
  },
  getClockState: (p, uid) => {
    const days = db.clocks[uid] || [];
    return ok(days.includes(day(new Date())) ? '今日已打卡' : '今日未打卡', {
      data: { totalScore: db.coins[uid] || 0, clockDays: clockDays(days), weekDayClocks: weekDays(days) },
    });
  },
  getGoodsList: () => list(db.goods),
  getGoodsInfo: (p) => {
    const g = db.goods.find((x) => x.id === Number(p.goodsId));
    return g ? ok('查询成功', { data: g }) : fail('商品不存在');
  },
  getExchangeLogs: (p, uid) => list(db.exchangeLogs.filter((l) => l.userId === uid)),

  getPitches: (p, uid) => list(db.pitches.map((x) => pitchView(x, uid)), Number(p.count)),
  searchPitches: (p, uid) => {
    const word = (p.keyword || '').trim();
    return list(db.pitches.filter((x) => [x.name, x.location, x.areaName, x.des].some((f) => (f || '').includes(word)))
      .map((x) => pitchView(x, uid)), Number(p.count));
  },
  getFavoritePitches: (p, uid) => list(db.pitches.filter((x) => pitchView(x, uid).isFavorite).map((x) => pitchView(x, uid))),
  getPitchInfo: (p, uid) => {
    const x = db.pitches.find((y) => y.pitchId === Number(p.pitchId));
    return x ? ok('查询成功', { data: pitchView(x, uid) }) : fail('球场不存在');
  },
  favoritePitch: (p, uid) => {
    if (!db.pitches.some((x) => x.pitchId === Number(p.pitchId))) return fail('球场不存在');
    toggle(db.pitchFavorites, 'pitchFavorites', uid, Number(p.pitchId), true);
    return ok('收藏成功');
  },
  unfavoritePitch: (p, uid) => {
    toggle(db.pitchFavorites, 'pitchFavorites', uid, Number(p.pitchId), false);
    return ok('已取消收藏');
  },
  uploadPitch: (p, uid) => {
    if (!(p.name || '').trim() || !(p.location || '').trim()) return fail('请填写球场名称和地址');
    const pitchId = nextId(db.pitches, 'pitchId');
    db.pitches.push({
      pitchId, name: p.name.trim(), location: p.location.trim(), areaName: p.areaName, telphone: p.telphone,
      price: p.price, des: p.des, uploaderName: userById(uid).userName, updateTime: now(),
    });
    return ok('球场提交成功', { data: { pitchId } });
  },

  getChampionships: (p, uid) => {
    const mode = Number(p.mode);
    const city = userById(uid).city;
    const chosen = db.championships.map((c) => champView(c, uid))
      .filter((c) => mode === 0 || (mode === 1 && c.city === city) || (mode === 2 && c.isFollow));
    return list(chosen, Number(p.count));
  },
  getChampionshipIntro: (p, uid) => withChampionship(p, (c) => ok('查询成功', { data: champView(c, uid) })),
  getChampionshipMatches: (p, uid) => withChampionship(p, (c) => list(db.matches.filter((m) => c.matchIds.includes(m.matchId)).map((m) => matchView(m, uid)))),
  getChampionshipTeams: (p) => withChampionship(p, (c) => list(db.teams.filter((t) => c.teamIds.includes(t.teamId)).map((t) => {
    const captain = t.members.find((m) => m.type === 1);
    return { teamId: t.teamId, teamName: t.teamName, captainName: captain ? userById(captain.userId).userName : '', memberCount: t.members.length, status: '已报名' };
  }))),
  getChampionshipPlayers: (p) => withChampionship(p, (c) => list(c.players.map((x) => ({
    ...x, userName: userById(x.userId).userName, teamName: db.teams.find((t) => t.teamId === x.teamId).teamName,
  })))),
  followChampionship: (p, uid) => withChampionship(p, (c) => {
    if (champView(c, uid).isFollow) return fail('已关注该赛事');
    toggle(db.championshipFollows, 'championshipFollows', uid, c.championshipId, true);
    return ok('关注成功');
  }),
  cancelFollowChampionship: (p, uid) => withChampionship(p, (c) => {
    toggle(db.championshipFollows, 'championshipFollows', uid, c.championshipId, false);
    return ok('已取消关注');
  }),
};

function withChampionship(p, action) {
  const c = db.championships.find((x) => x.championshipId === Number(p.championshipId));
  return c ? action(c) : fail('赛事不存在');
}

function login(p) {
  const u = db.users.find((x) => x.phone === p.phone && x.password === p.password);
  if (!u) return fail('手机号或密码错误');
  const token = crypto.randomBytes(16).toString('hex');
  tokens.set(token, u.usersId);
  return ok('登录成功', { data: { userId: String(u.usersId), token } });
}

// Splits a multipart body into text fields and files ({filename, data}).
function multipart(body, boundary) {
  const fields = {};
  const files = {};
  const marker = Buffer.from(`--${boundary}`);
  let start = body.indexOf(marker);
  while (start >= 0) {
    const headerEnd = body.indexOf('\r\n\r\n', start);
    const next = body.indexOf(marker, headerEnd);
    if (headerEnd < 0 || next < 0) break;
    const header = body.slice(start, headerEnd).toString('utf8');
    const data = body.slice(headerEnd + 4, next - 2);
    const name = /name="([^"]*)"/.exec(header)[1];
    const file = /filename="([^"]*)"/.exec(header);
    if (file) files[name] = { filename: file[1], data };
    else fields[name] = data.toString('utf8');
    start = next;
  }
  return { fields, files };
}

function parse(req, body) {
  const type = req.headers['content-type'] || '';
  const boundary = /boundary=(.+)$/.exec(type);
  if (boundary) return multipart(body, boundary[1]);
  return { fields: Object.fromEntries(new URLSearchParams(body.toString('utf8'))), files: {} };
}

function handle(req, body) {
  const name = req.url.replace(/^\/api\//, '').split('?')[0];
  const { fields, files } = parse(req, body);
  if (name === 'login') return login(fields);
  const handler = api[name];
  if (!handler) return null;
  const uid = tokens.get(fields.token);
  if (uid === undefined || String(uid) !== fields.userId) return fail('登录已失效，请重新登录');
  return handler(fields, uid, files);
}

const server = http.createServer((req, res) => {
  const chunks = [];
  req.on('data', (c) => chunks.push(c));
  req.on('end', () => {
    if (req.method === 'GET' && media.has(req.url)) {
      res.writeHead(200, { 'Content-Type': req.url.endsWith('.mp4') ? 'video/mp4' : 'application/octet-stream' });
      res.end(media.get(req.url));
      return;
    }
    const result = req.method === 'POST' && req.url.startsWith('/api/') ? handle(req, Buffer.concat(chunks)) : null;
    res.writeHead(result ? 200 : 404, { 'Content-Type': 'application/json; charset=utf-8' });
    res.end(JSON.stringify(result || fail('接口不存在')));
  });
});

server.listen(Number(process.argv[2] || 8080), '127.0.0.1', () => {
  console.log(`xunqiu stub listening on ${server.address().port}`);
});
