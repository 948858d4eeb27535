#!/usr/bin/env python3
# Writes every resource the game opens into src/main/resources: placeholder art (single-colour
# boxes), minimal MIDI sounds, the /8 tables, the title scene, the 13 stages, and /EN from
# tools/en.txt. Formats (little-endian): PACK, ARRAY OBJECT, TEXT, SPRITE, LAYER as the project
# defines them. Run: python3 tools/makedata.py
import os, struct, zlib

HERE = os.path.dirname(os.path.abspath(__file__))
OUT = os.path.join(HERE, '..', 'src', 'main', 'resources')
le = lambda f, *v: struct.pack('<' + f, *v)


def put(name, data):
    with open(os.path.join(OUT, name.strip('/')), 'wb') as f:
        f.write(data)


def pack(name, entries):  # u16 count; count x u32 length; the entries
    put(name, le('H', len(entries)) + b''.join(le('I', len(e)) for e in entries) + b''.join(entries))


def arr(a, size, dims):  # u8 size, u8 dims, then u16 n and the items, recursively
    def body(x, d):
        if d == 1:
            return le('H', len(x)) + b''.join(le(' bh i'[size], v) for v in x)
        return le('H', len(x)) + b''.join(body(y, d - 1) for y in x)
    return le('BB', size, dims) + body(a, dims)


# ---- sprites: frame f is a box of colour 1 + f % 8; palette p is palette 0 darkened ----
COLS = [0xE04040, 0x40C040, 0x4060E0, 0xE0C040, 0xC040C0, 0x40C0C0, 0xE08040, 0xF0F0F0]
TILES = [0x283040, 0x8090A0, 0x304860, 0x5070A0]  # floor, wall, backdrop, backdrop edge


def sprite(frames, anims=None, pals=2, cols=COLS):
    """frames: (w, h, ox, oy[, pixels]); anims: lists of (frame, duration), default one per frame;
    pals: a count of darkened copies of cols, or a list of colour lists."""
    if isinstance(pals, int):
        pals = [[sum((c >> s & 255) * (4 - p) // 4 << s for s in (0, 8, 16)) for c in cols] for p in range(pals)]
    out = le('HH', len(pals), len(pals[0]) + 1)
    for p in pals:
        out += le('i', 0) + b''.join(le('i', c - 0x1000000) for c in p)
    out += le('H', len(frames))
    for f, fr in enumerate(frames):
        w, h, ox, oy = fr[:4]
        px = fr[4] if len(fr) > 4 else bytes([1 + f % len(pals[0])]) * (w * h)
        out += le('HHhh', w, h, ox, oy) + px
    if anims is None:
        anims = [[(a, 1)] for a in range(len(frames))]
    out += le('H', len(anims))
    for a in anims:
        out += le('H', len(a)) + b''.join(le('HH', f, d) for f, d in a)
    return out


def png(w, h, rgb):  # a plain RGB PNG
    chunk = lambda t, d: struct.pack('>I', len(d)) + t + d + struct.pack('>I', zlib.crc32(t + d))
    row = b'\0' + bytes([rgb >> 16, rgb >> 8 & 255, rgb & 255]) * w
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 2, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(row * h)) + chunk(b'IEND', b''))


def midi(note):  # format 0, one track: one short note
    trk = bytes([0, 0x90, note, 64, 48, 0x80, note, 0, 0, 0xFF, 0x2F, 0])
    return b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96) + b'MTrk' + struct.pack('>I', len(trk)) + trk


def texts():  # tools/en.txt: "[t]" starts table t; "id text" lines; \n is a new line
    tables, cur = {}, None
    for line in open(os.path.join(HERE, 'en.txt'), encoding='utf-8'):
        line = line.rstrip('\n')
        if line.startswith('['):
            cur = tables.setdefault(int(line[1:line.index(']')]), {})
        elif line.strip() and not line.startswith('#'):
            i, _, s = line.partition(' ')
            cur[int(i)] = s.replace('\\n', '\n')
    out = []
    for t in range(max(tables) + 1):
        tab = tables.get(t, {})
        e = le('H', max(tab) + 1 if tab else 0)
        for i in range(max(tab) + 1 if tab else 0):
            b = tab.get(i, '').encode('utf-8')
            e += le('H', len(b)) + b
        out.append(e)
    pack('/EN', out)


# ---- levels ----
def records(recs):  # [u8 len][len x s16]: type, id, x, y, flags[, state, data...]
    return b''.join(le('b', len(r)) + b''.join(le('h', v) for v in r) for r in recs)


def cinematics(cins):
    """(id, tracks); track = (mode 1 camera / 2 actor, actor id, keys); key = (time, [op bytes])."""
    out = le('b', len(cins))
    for cid, tracks in cins:
        out += le('hbbb', cid, len(tracks), 0, 0)
        for mode, aid, keys in tracks:
            out += le('BB', mode, 0) + (le('h', aid) if mode == 2 else b'') + le('h', len(keys))
            for t, ops in keys:
                out += le('hb', t, len(ops)) + b''.join(ops)
    return out


def op(code, *shorts):  # opcode byte and its s16 operands
    return bytes([code]) + b''.join(le('h', v) for v in shorts)


def layer(rows, flags=True):  # LAYER entries: dims, tile ids (, flags)
    w, h = len(rows[0]), len(rows)
    e = [le('HH', w, h), bytes(t for r in rows for t in r)]
    return e + [bytes(w * h)] if flags else e


def grid(w, h, inside, edge):
    return [[edge if x in (0, w - 1) or y in (0, h - 1) else inside for x in range(w)] for y in range(h)]


LAYOUT = [0, 1, -1, 4, 5, 6, 4, 5, 6, 0, 1, -1, 11, 12, 6, 11, 12, 6, 7, 8, 9, 7, 8, 9, -1, -1, 10, 2, 3,
          -1, -1, -1, 10, 2, 3, -1, 2, 3, -1]  # GameScreen.tileSpriteEntries: tile sheets of layers 1, 2, 3
BONUS = (8, 10)
FREE, WALL = 0, 24  # layer-0 collision types


def gui():
    """guiCommands[gui][row][12 columns]; column 0 is the command (see GameScreen.runScript)."""
    def r(*c):
        return list(c) + [0] * (12 - len(c))
    opts = lambda n: ([r(6, 14 + i, 1, 60, 135 + 45 * i, 20, 0, 0) for i in range(n)]
                      + [r(6, 11, 1, 176, 135 + 45 * i, 24, 0, 0) for i in range(3)])
    box = [r(1, -1), r(4, 4, 296, 232, 124)]
    return [
        [r(0)],  # 0: nothing
        [r(41, 0, 2, 0, 0, 120, 4), r(12, 0, 2, 0, 0, 33, 1, 1, 120, 0, 4, 1)],  # 1: speech bubble
        box + [r(6, 93, 1, 12, 302, 20, 0, 1), r(12, 0, 2, 12, 324, 20, 1, 1, 216, 0, 4, 0)],  # 2: dialog
        [r(1, -1), r(4, 30, 130, 180, 110), r(1, 0), r(26, 40, 140, 20)],  # 3: choice list
        opts(4),  # 4: options from the main menu (4 buttons, then 3 on/off values)
        opts(3),  # 5: options in game
        [r(6, 44 + i, 1, 40, 140 + 20 * i, 20, 0, 0) for i in range(5)] + [r(6, 52, 1, 40, 240, 20, 0, 0)],  # 6
        [r(0), r(0), r(0), r(12, 107, 1, 120, 277, 17, 1, 0, 220, 0, 5, 0)],  # 7: stage name (loading)
        box + [r(6, 91, 1, 12, 302, 20, 0, 1), r(12, 0, 2, 12, 324, 20, 1, 1, 180, 0, 4, 0),
               r(7, 19, 1, 0, 212, 340, 0)],  # 8: dialog with portrait (anim from column 2)
    ]


def bank(t):  # sprite bank of record type t: 46 -> 30, 47 -> 31 (GameScreen draws those banks for
    # them), else t % 52 (bank 21 is not loaded in stage 0: 20)
    return {46: 30, 47: 31}.get(t, 20 if t % 52 == 21 else t % 52)


def tables():
    fo = []
    for t in range(128):
        fo += [bank(t), 0]
    puz = [[[1, 5, 9], [3, 5, 7], [2, 4, 6]], [[7, 8, 9], [1, 2, 3], [4, 5, 6]], [[9, 1, 9], [2, 8, 2], [5, 5, 5]]]
    return [arr([[[0]]], 2, 3), arr(gui(), 2, 3), arr(fo, 2, 1), arr([[0, 0]] * 13, 4, 2), arr(puz, 1, 3)]


# title scene (/10): one coin, the menu and intro cinematics (no tracks), a backdrop layer
TITLE_ACTORS = [[27, 1, 120, 300, 0, 0]]
TITLE_CINS = [(c, []) for c in (2, 7, 10, 16, 18, 22, 23)]
# record types (actor classes): 1 player, 16 gem, 20 hurts, 21 checkpoint, 22 exit, 23 goal,
# 24 touch starts cinematic [6], 27 coin, 47 bonus vehicle
PLAYER, GEM, HURT, CHECK, EXIT, GOAL, TRIGGER, COIN, VEHICLE = 1, 16, 20, 21, 22, 23, 24, 27, 47
COLOUR = {PLAYER: 0, COIN: 3, GEM: 5, HURT: 4, CHECK: 1, EXIT: 2, GOAL: 6, TRIGGER: 7, VEHICLE: 0}  # COLS index


def rec(t, i, x, y, *data):  # type, id, x, y, flags 0, start animation (its frame has the type's colour)
    return [t, i, x, y, 0, (COLOUR[t] - bank(t)) % 8] + list(data)


PUZZLE_STAGE = 0
CHOICE_STAGE = 2  # its dialog trigger's scene ends in a choice of two rows (texts 6-7), each starting a scene
PAIR = {0: 1, 1: 0, 2: 3, 3: 2}  # worlds 1 and 2 have two areas joined by exits


def stage(s):
    """Actor records, cinematics and layers of stage s (map 14x26 tiles, bonus 20x100)."""
    if s in BONUS:  # the vehicle drives up the road from the bottom to the goal
        W, H = 20, 100
        a = [rec(VEHICLE, 1, 200, 20 * H - 40), rec(GEM, 2, 200, 1000), rec(HURT, 3, 200, 1400, 20),
             rec(GOAL, 4, 200, 200)] + [rec(COIN, 5 + i, 192 + 16 * (i % 2), 1800 - 150 * i) for i in range(8)]
        return dict(actors=a, cins=[], map=grid(W, H, FREE, WALL), back=grid(16, 24, 4, 5))
    W, H = 14, 26
    col = grid(W, H, FREE, WALL)
    for c in range(1, 10):  # two inner walls: a winding path
        col[17][c] = col[9][13 - c] = WALL
    flip = s % 2
    if flip:
        col = [r[::-1] for r in col]
    at = lambda c, r: (20 * (13 - c if flip else c) + 10, 20 * r + 15)  # feet point in tile (c, r)
    ex = [PAIR[s], 0, 0, -1] if s in PAIR else [-1] + list(at(11, 13)) + [-1]  # stage, x, y, facing
    a = [rec(PLAYER, 1, *at(2, 23)), rec(TRIGGER, 2, *at(5, 23), 101), rec(GEM, 3, *at(11, 22)),
         rec(HURT, 4, *at(12, 15), 20), rec(CHECK, 5, *at(11, 12)), rec(EXIT, 6, *at(11, 4), *ex),
         rec(GOAL, 7, *at(2, 3))] + [rec(COIN, 8 + i, *at(5 + 2 * i, 21)) for i in range(3)]
    name = 91 if flip else 93  # speaker (table 1): 91/92 with portrait (GUI 8), above 92 without (GUI 2)
    cins = [(101, [(1, 0, [(1, [op(39, 1, name, 0)]), (2, [op(101, 3, *at(4, 22))]), (60, [op(101, -1, 0, 0)])])])]
    if s == CHOICE_STAGE:  # rows: op 38 type 8 resets, op 39 type 9 appends (text, cinematic index); the
        # trigger's own track tells it when the scene ends
        cins[0][1][0][2][0][1].extend([op(38, 8, 0), op(39, 9, 336, 1), op(39, 9, 337, 2)])
        cins[0][1].append((2, 2, []))
        cins += [(103, [(1, 0, [(1, [op(39, 1, name, 1)])])]), (104, [(1, 0, [(1, [op(39, 1, name, 3)])])])]
    if s == PUZZLE_STAGE:
        a.append(rec(TRIGGER, 11, *at(6, 12), 102))
        cins.append((102, [(1, 0, [(1, [op(39, 1, 93, 5)]), (2, [op(39, 15, 0, 0)])])]))
    floor = [[1 if c else 0 for c in row] for row in col]
    front = [[255] * W for _ in range(H)]
    return dict(actors=a, cins=cins, map=col, floor=floor, front=front)


def main():
    os.makedirs(OUT, exist_ok=True)
    pack('/0', [b''])  # preloaded at boot, nothing read
    pack('/1', [b'', b''])  # entries 0-1 preloaded at boot, nothing read
    # /2: char map (codes 32..126 -> glyphs 0..94), two fonts of 95 glyph boxes (palette 1 dark)
    cmap = [c - 32 if 32 <= c < 127 else -1 for c in range(256)]
    fonts = []
    for w, h in ((8, 18), (7, 16)):  # line height about 20
        gl = [(5, h, 0, 0, bytes(5 * h))]
        for ch in map(chr, range(33, 127)):
            top = h - 5 if ch in '.,_' else h - 11 if ch.islower() else h - 14
            gl.append((w, h, 0, 0, bytes(int(top <= y < h - 2 and x < w - 2) for y in range(h) for x in range(w))))
        fonts.append(sprite(gl, [], [[0xFFFFFF], [0x102040]]))
    pack('/2', [arr(cmap, 2, 1)] + fonts)
    pack('/3', [midi(60 + i) for i in range(10)])  # samples 0-9
    for n in 'bonus cannon engine jar kill1 kill2 monkey ouch plane water weapon hit_torch'.split():
        put('/sfx_%s.mid' % n, midi(72))
    # /4: 0 logo, 1 backdrop (frames 0-1), 2 loading art (frame 0 and anims 0-27), 3 puzzle board,
    # 4 soft-key tail (frame 3)
    pack('/4', [sprite([(160, 80, -80, -40)]),
                sprite([(240, 432, -120, -216), (200, 60, -100, -190)]),
                sprite([(240, 107, 0, 0)] + [(40, 40, 100, 30)] * 28 + [(20, 20, 110, 40)],
                       [[(1 + a, 2), (29, 2)] for a in range(28)], 1),
                sprite([(200, 200, -100, -100)] * 2),
                sprite([(12, 24, 0, -24)] * 4)])
    # /5: HUD and buttons: 0-3 arrows, 4-6 menu button (selected/normal/pressed), 23/24 yes/no,
    # 25/41 soft-key bar, 30-40 touch pad; animations 0-3
    hud = [(48, 20, 0, 0)] * 4 + [(128, 44, 0, 0)] * 3 + [(20, 20, 0, 0)] * 35
    hud[23:25] = [(78, 34, 0, 0)] * 2
    hud[25] = hud[41] = (240, 32, 0, 0)
    hud[30:41] = [(60, 60, 0, 0)] * 11
    pack('/5', [sprite(hud, [[(0, 1), (1, 1)], [(2, 1), (3, 1)], [(2, 1)], [(3, 1)]])])
    # /6: sprite banks 0-51: 120 frames 16x16 (feet anchor) and 120 animations (anim a = frame a)
    # the HUD draws banks 1 (health bar, 10x60) and 42 at (0, 0): top-left anchor
    fr = lambda b: [(10, 60, 4, 0)] * 4 + [(16, 16, 0, 0)] * 116 if b == 1 else [(16, 16, 0, 0) if b == 42 else (16, 16, -8, -16)] * 120
    pack('/6', [sprite(fr(b), None, 4, COLS[b % 8:] + COLS[:b % 8]) for b in range(52)])
    pack('/7', [png(87, 79, 0x707070), png(240, 432, 0x203060), png(240, 432, 0x306020)])
    put('/new.png', png(24, 12, 0xFF2020))
    # /9: 13 tile sheets of 32 tiles 20x20
    pack('/9', [sprite([(20, 20, 0, 0)] * 32, [], 4, TILES + COLS[s % 8:] + COLS[:s % 8]) for s in range(13)])
    pack('/8', tables())
    pack('/10', [records(TITLE_ACTORS), cinematics(TITLE_CINS)] + layer(grid(12, 22, 2, 3)))
    for s in range(13):
        st = stage(s)
        ent = [records(st['actors']), cinematics(st['cins'])] + layer(st['map'], False)
        if s in BONUS:
            ent += layer(st['back'])
        else:
            ent += layer(st['floor']) + layer(st['front'])
            if LAYOUT[s * 3 + 2] != -1:
                ent += layer(grid(12, 22, 2, 3))
        pack('/%d' % (11 + s), ent)
    texts()


if __name__ == '__main__':
    main()
