#!/usr/bin/env python3
"""Builds the game's resource packs into src/main/resources (run from anywhere: python3 packs/make_packs.py).

None of the game's art, text or data exists here: the packs hold placeholders in the formats the game's readers
read (each format is documented at its reader, named below): blank or flat-coloured sprites of the sizes the
layouts need, placeholder strings, and small tables and levels with enough rows for each job to run.
"""
import os
import struct
import zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources')


def le(value, size):
    return int(value & ((1 << (8 * size)) - 1)).to_bytes(size, 'little')


def write_pack(name, sections):
    """A pack as LzmaDecoder.setData reads it: u16 entries, u16 sections, u16 first entry of each section; then
    per file (section 0: "/name", section k: "/name.k") (n+1) u32 offsets from the file's start, then the entries.
    Each entry is given as (type byte, bytes); an entry of None is empty (no type byte)."""
    total = sum(len(s) for s in sections)
    header = le(total, 2) + le(len(sections), 2)
    first = 0
    for s in sections:
        header += le(first, 2)
        first += len(s)
    for k, entries in enumerate(sections):
        head = header if k == 0 else b''
        blobs = [b'' if e is None else bytes([e[0]]) + bytes(e[1]) for e in entries]
        offset = len(head) + 4 * (len(blobs) + 1)
        table = b''
        for b in blobs + [b'']:
            table += le(offset, 4)
            offset += len(b)
        with open(os.path.join(OUT, name.lstrip('/') + ('' if k == 0 else '.%d' % k)), 'wb') as f:
            f.write(head + table + b''.join(blobs))


def obj(values, kind):
    """An array in ByteUtil.readObject form: 'b' byte[], 's' short[] (2 bytes each), 'i' int[] (4 bytes each)."""
    n = len(values)
    code = {'b': 0, 's': 1, 'i': 2}[kind]
    width = {'b': 0, 's': 1, 'i': 2}[kind]
    head = bytes([code | (8 if n > 255 else 0) | (width << 4)]) + (le(n, 2) if n > 255 else le(n, 1))
    size = {'b': 1, 's': 2, 'i': 4}[kind]
    return head + b''.join(le(v, size) for v in values)


def png(width, height, rgba):
    """A truecolour+alpha PNG of one colour (r, g, b, a)."""
    row = b'\0' + bytes(rgba) * width
    raw = row * height

    def chunk(kind, data):
        return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data) & 0xffffffff)

    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', width, height, 8, 6, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(raw)) + chunk(b'IEND', b''))



# ---- sprites (format at ClipState's reader: GameState.SPRITE_PACK "/4", entry = sprite id) ----

def sprite(colours, width, height, pixels, modules, frames, anims, font=None):
    """colours: list of palettes, each a list of 0xAARRGGBB; pixels: width*height palette indices;
    modules: (x, y, w, h); frames: list of [(module, dx, dy, flags)]; anims: list of [(frame, ms, dx, dy, flags)];
    font: (space width, spacing, line gap, char->frame list or []) or None."""
    out = bytes([len(colours), len(colours[0]) & 0xff])
    for pal in colours:
        out += b''.join(le(c, 4) for c in pal)
    out += le(width, 2) + le(height, 2) + bytes(pixels)
    out += le(len(modules), 2) + b''.join(le(x, 2) + le(y, 2) + le(w, 2) + le(h, 2) for x, y, w, h in modules)
    out += le(len(frames), 2)
    for parts in frames:
        out += bytes([len(parts)]) + b''.join(le(m, 2) + le(x, 2) + le(y, 2) + bytes([f]) for m, x, y, f in parts)
        out += bytes([0])
    out += le(len(anims), 2)
    for steps in anims:
        out += bytes([len(steps)]) + b''.join(le(f, 2) + le(ms, 2) + le(x, 2) + le(y, 2) + bytes([fl])
                                              for f, ms, x, y, fl in steps)
    if font is None:
        out += bytes([0, 0, 0]) + le(0, 2)
    else:
        space, spacing, gap, charmap = font
        out += bytes([space, spacing & 0xff, gap]) + le(len(charmap), 2) + b''.join(le(c, 2) for c in charmap)
    return out


def colour(seed):
    """A flat placeholder colour, different for each sprite."""
    return 0xff000000 | ((seed * 0x9e3779b1) & 0x7f7f7f) | 0x303030


def flat_sheet(seed, w, h, frames=200, anims=100, palettes=5):
    """A sheet of flat boxes: every frame is the one w x h box, every animation shows one frame."""
    pals = [[0, colour(seed + p)] for p in range(palettes)]
    return sprite(pals, w, h, [1] * (w * h), [(0, 0, w, h)], [[(0, 0, 0, 0)]] * frames,
                  [[(a % frames, 200, 0, 0, 0)] for a in range(anims)])


def font_sheet(seed, height):
    """A font of flat glyph boxes: frame c - 32 is character c (no char map), 96 glyphs."""
    w = max(3, height // 2)
    pals = [[0, 0xffffffff], [0, 0xff000000], [0, 0xffffd040]]
    pixels = [1] * (w * height)
    return sprite(pals, w, height, pixels, [(0, 0, w, height)], [[(0, 0, 0, 0)]] * 96,
                  [[(0, 200, 0, 0, 0)]], font=(w, 1, 2, []))


SPRITE_COUNT = 129


def sprites():
    entries = []
    for i in range(SPRITE_COUNT):
        if i in (0, 1, 2):
            entries.append((0, font_sheet(i, (8, 10, 12)[i])))
        elif i == 8:
            # the tileset: frames 0..15 tiles of 36 x 18, 16.. overlays (transparent)
            pals = [[0, 0xff3c8c3c, 0xff2e6e2e]]
            pixels = [1] * (36 * 18) + [0] * (36 * 18)
            entries.append((0, sprite(pals, 36, 36, pixels, [(0, 0, 36, 18), (0, 18, 36, 18)],
                                      [[(0, 0, 0, 0)]] * 16 + [[(1, 0, 0, 0)]] * 32, [[(0, 200, 0, 0, 0)]] * 4)))
        else:
            entries.append((0, flat_sheet(i, 24, 24)))
    write_pack('/4', [entries])
    # the splash (GameController.loadSystemSprites: "/8" entry 0 into sprite 7): the whole screen
    pals = [[0, 0xff203050]]
    write_pack('/8', [[(0, sprite(pals, 48, 36, [1] * (48 * 36), [(0, 0, 48, 36)],
                                 [[(0, x * 48, y * 36, 0) for x in range(10) for y in range(10)]], []))]])
    # the font's char map ("/2" entry 0, short[] object): none, frame = char - 32
    write_pack('/2', [[(0, obj([c - 32 if 32 <= c < 128 else -1 for c in range(256)], 's'))]])
    # the sprite lists ("/6" entry 0, GameLogic.loadMapData -> Game.mapData): rows {id, palettes, flags, entry};
    # all kept (0x80) when a minigame loads, whose menus and actors draw with the town's fonts and sheets
    rows = [[i, 31, 0x88, i] for i in range(SPRITE_COUNT) if i != 7]
    write_pack('/6', [[(0, obj2(rows, 'i'))]])


def obj2(rows, kind):
    """An int[][] / short[][] in ByteUtil.readObject form: nested type byte (bits 0-1 element kind, f = 2: 2-D)."""
    code = {'b': 0, 's': 1, 'i': 2}[kind]
    n = len(rows)
    head = bytes([(code | 4) | (8 if n > 255 else 0) | (2 << 4)]) + (le(n, 2) if n > 255 else le(n, 1))
    return head + b''.join(obj(r, kind) for r in rows)


# ---- sounds ("/0": LzmaDecoder.openSounds, type byte 0 = audio/x-wav) ----

def silent_wav(ms=50, rate=8000):
    n = rate * ms // 1000
    data = b'\x80' * n
    return (b'RIFF' + le(36 + n, 4) + b'WAVEfmt ' + le(16, 4) + le(1, 2) + le(1, 2) + le(rate, 4) + le(rate, 4)
            + le(1, 2) + le(8, 2) + b'data' + le(n, 4) + data)


def sounds():
    write_pack('/0', [[(0, silent_wav()) for _ in range(51)]])


# ---- math tables ("/1": DebugConsole.loadTable: entry 1 the quarter cosine wave, entry 0 the tangent) ----

def math_tables():
    import math
    quarter = 64  # Config2.angleBits 8: a full turn is 256
    cos = [int(round(256 * math.cos(math.pi / 2 * a / quarter))) for a in range(quarter + 1)]
    tan = [int(round(256 * math.tan(math.pi / 2 * a / quarter))) if a < quarter else 0x7fffffff
           for a in range(quarter + 1)]
    write_pack('/1', [[(0, obj(tan, 'i')), (0, obj(cos, 'i'))]])


# ---- text ("/EN": RecordStoreStrings.loadSectionChunk, 20 chunks) ----

TEXT_SECTIONS = 20
TEXT_PER_SECTION = 1100
# sections whose ids the code names go further (0.3073: the level-up panel's title, 3.3082, 4.2077: the
# pickups' texts, Actor.iconFor)
TEXT_LONG_SECTIONS = {0: 3100, 3: 3100, 4: 2100}
# the help's text (menu 23, row 2: section 1, index 1099), longer than its box, which it scrolls in
HELP_TEXT = (1, 1099)


def text():
    entries = []
    for section in range(TEXT_SECTIONS):
        strings = [('T%d.%d' % (section, i)).encode('utf-8') for i in range(TEXT_LONG_SECTIONS.get(section, TEXT_PER_SECTION))]
        if section == HELP_TEXT[0]:
            strings[HELP_TEXT[1]] = '\n'.join('T%d.%d.%d' % (section, HELP_TEXT[1], k) for k in range(12)).encode('utf-8')
        ends, pos = [], 0
        for t in strings:
            pos += len(t)
            ends.append(pos)
        chunk = bytes([section]) + le(len(strings), 4) + b''.join(le(e, 4) for e in ends) + b''.join(strings)
        entries.append((0, chunk))
    write_pack('/EN', [entries])



# ---- menus ("/7", entry = menu id: a short[][] of rows of 20 fields, format at Audio.requestMenu) ----

# rows each menu's handlers index (A an animation, F a frame, T a text; others are zones), its row count
MENUS = {
    1: (9, {3: 'F', 5: 'T'}), 3: (31, {25: 'F'}), 4: (17, {}), 5: (2, {0: 'FT', 1: 'F'}), 6: (3, {0: 'F'}),
    7: (60, {}), 8: (14, {1: 'A'}), 9: (11, {2: 'A'}), 10: (1, {}), 11: (16, {10: 'A', 11: 'A', 12: 'A', 13: 'A'}),
    12: (7, {3: 'F', 5: 'T', 6: 'T'}), 13: (47, {5: 'F', 7: 'T', 8: 'T', 18: 'F', 19: 'F', 20: 'F', 39: 'F'}),
    14: (15, {2: 'F', 5: 'T', 7: 'T', 8: 'A', 9: 'A', 10: 'A', 11: 'A'}), 15: (25, {12: 'F', 20: 'A', 21: 'F'}),
    16: (17, {}), 17: (7, {1: 'T', 3: 'T'}), 18: (7, {}), 19: (15, {4: 'F', 5: 'T'}),
    20: (42, {9: 'F', 10: 'F', 18: 'F', 19: 'F', 32: 'F', 39: 'A'}), 21: (11, {7: 'F', 10: 'T'}),
    22: (30, {9: 'F', 10: 'F', 22: 'F', 29: 'A'}), 26: (28, {}), 27: (45, {35: 'F'}),
    28: (37, {6: 'F', 8: 'F', 18: 'F'}), 29: (22, {17: 'F'}), 30: (9, {2: 'T'}), 31: (27, {11: 'F', 21: 'F'}),
    32: (26, {10: 'F', 11: 'F', 12: 'F', 22: 'T', 23: 'T', 24: 'T'}), 33: (13, {3: 'T', 11: 'F'}),
    35: (6, {1: 'F', 2: 'F', 4: 'T', 5: 'T'}), 36: (16, {0: 'F', 3: 'F', 4: 'F'}), 38: (3, {2: 'T'}),
    39: (41, {16: 'F', 37: 'T', 38: 'F'}), 40: (3, {0: 'T', 2: 'F'}), 45: (41, {2: 'F'}),
    46: (21, {3: 'F', 5: 'F', 17: 'A'}), 47: (26, {2: 'F', 6: 'F', 9: 'F', 12: 'F', 15: 'F', 25: 'F'}),
    48: (7, {5: 'T'}), 49: (15, {0: 'F', 3: 'T', 5: 'F', 7: 'F', 9: 'F', 10: 'F', 11: 'T', 12: 'F', 13: 'T', 14: 'F'}), 51: (15, {4: 'F', 7: 'F'}),
    52: (10, {1: 'F', 5: 'F', 6: 'T', 9: 'T'}), 53: (11, {10: 'F'}), 55: (8, {}), 56: (20, {}), 57: (17, {}),
    58: (57, {9: 'F', 10: 'F', 11: 'F'}), 59: (4, {}), 61: (9, {}), 66: (12, {6: 'F', 7: 'F', 10: 'F', 11: 'F'}),
    68: (13, {7: 'F', 10: 'F'}),
    60: (32, {2: 'T', 3: 'T', 5: 'T', 14: 'T', 16: 'T', 20: 'T'}),
}
# the game's menu list and what it opens: help (23: its texts), the list (24: row 2 an entry's frame, 3 where
# the next entry stands, 4 a friends' entry's frame, 7 the box the entries are centred in, 8 an entry's text box),
# the credits (44: row 3 the box their text scrolls in), the confirmation (55: row 1 the question, 2/3 yes, 4/5
# no, 6/7 OK), the options' list (65: rows 2, 3, 4 as the list's 2, 3, 8)
MENUS.update({23: (4, {1: 'T', 2: 'T', 3: 'T'}), 24: (10, {2: 'F', 4: 'F'}), 44: (4, {}),
              55: (8, {2: 'F', 4: 'F', 6: 'F'}), 65: (5, {2: 'F'})})
# (menu, row): x, y, width, height where the grid's place does not fit the handlers' layout
ROW_PLACES = {(24, 2): (100, 40, 24, 24), (24, 3): (100, 68, 24, 24), (24, 4): (100, 40, 24, 24),
              (24, 7): (60, 20, 200, 200), (24, 8): (100, 40, 120, 24), (44, 3): (40, 30, 240, 180),
              (55, 1): (40, 60, 240, 40), (55, 2): (60, 150, 24, 24), (55, 3): (40, 150, 100, 24),
              (55, 4): (200, 150, 24, 24), (55, 5): (180, 150, 100, 24), (55, 6): (130, 150, 24, 24),
              (55, 7): (110, 150, 100, 24), (65, 2): (100, 60, 24, 24), (65, 3): (100, 88, 24, 24),
              (65, 4): (100, 60, 120, 24), (23, 2): (40, 40, 240, 100)}
MENU_COUNT = 72
MIN_ROWS = 64
# menus that hold only their own rows: the finish panel (60), whose drawer (MenuScreen.drawEntryByType) reads for
# rows 33.. the bonus counts (Game.bonusCounts), which nothing holds, and the board game's play screen (49), whose
# rows' updater (MenuScreen.updateGateRow) reads a lock flag (Game.lockFlags, 18) for each row
EXACT = {60, 49}
GUI_SPRITE = 82


def menu_row(i, kind):
    """One element: a zone of the list the menu's rows stand in, or the frame, animation or text its handlers use."""
    x, y = 24 + (i // 16) * 112, 24 + (i % 16) * 20
    k = {'A': 2, 'F': 1, 'T': 3}.get(kind[:1] if kind else '', 0)
    width = GUI_SPRITE if k in (1, 2) else 100
    text = ((1 << 12) | i) if k == 3 else -1
    # texts take the three fonts in turn
    look = i % 3 if k == 3 else 0
    return [k, x, y, 0, -1, width, 18, look, -1 if k == 2 else 0, 0, 0, text, 0, -1, 0, 3, i, -1, 0, 0]


def menus():
    entries = []
    for m in range(MENU_COUNT):
        count, kinds = MENUS.get(m, (0, {}))
        rows = [menu_row(i, kinds.get(i, '')) for i in range(count if m in EXACT else max(count, MIN_ROWS))]
        for (menu, i), (x, y, w, h) in ROW_PLACES.items():
            if menu == m:
                rows[i][1:3] = [x, y]
                if rows[i][0] != 1:
                    rows[i][5:7] = [w, h]
        if m == 23:
            rows[2][11] = HELP_TEXT[0] << 12 | HELP_TEXT[1]
        entries.append((0, obj2(rows, 's')))
    write_pack('/7', [entries])


# ---- data tables ("/13": GameController.loadDataTables, Game.readTable; row = u16 name length, name,
#      i32 id, fields x i32, links x i32; a table is a u32 row count and its rows) ----

# table -> (entry, fields, links)
TABLES = {0: (0, 35, 4), 1: (1, 34, 4), 2: (2, 27, 4), 3: (3, 23, 4), 4: (4, 27, 4), 5: (5, 23, 4), 10: (6, 17, 7),
          11: (7, 9, 1), 8: (8, 23, 4), 12: (9, 34, 8), 13: (10, 24, 4), 9: (11, 9, 0), 14: (12, 19, 3),
          15: (13, 35, 4), 16: (15, 27, 4), 17: (16, 6, 1)}
# the energy packs' prices in cash; the home town's well (table 0), which takes more energy than a new game has
PACK_PRICES = [3, 5, 8, 12]
WELL = 7
# the record ids the code names, by table (data report); each table gets these and a few more
IDS = {0: [4, 5, 6, WELL, 8], 1: [10, 11, 12], 2: [20, 21], 3: [94, 1293, 95], 4: [114, 146, 150],
       5: [167, 168, 171, 175, 180, 181], 8: [60, 61], 9: [995, 999, 1000, 1017, 1021, 1022, 1030, 1031],
       10: [214, 215, 216, 217, 218, 219, 230], 11: [1272, 1273, 1274, 1275, 1276, 1277],
       12: [1048, 1049, 1053, 1060, 1062, 1253, 1255, 1256, 1257, 1258, 1259, 1260, 1261, 1262, 1263, 1264, 1051,
           1054],
       13: [300, 301], 14: [400, 401], 15: [500, 501, 502], 16: [600, 601], 17: [700 + i for i in range(30)]}
UNIT_TABLES = (0, 1, 2, 3, 4, 5, 8, 13)
# the store's list (menu 26): the entries of each of its five tabs
GUIDE = [3, 2, 2, 3, 2]


def record(table, index, rid, fields, links):
    f = [0] * fields
    l = [-1] * links
    f[2] = (2 << 12) | (rid % 1000)          # name text
    if table in UNIT_TABLES:
        f[1] = 0                              # kind
        f[3], f[4], f[6] = 20 + table, 0, 0   # sprite sheet, frame, palette
        if table == 2:                        # (table 2 shows f4 - 2 in state 0, its hit box's frame: Unit.reset,
            f[4] = 2                          # setStateTwo; f4 0 made that frame -2, with an empty box)
        f[5] = -1                             # animation: none (the still frame f4 shows)
        f[8], f[9] = 0, 10 * (index + 1)      # currency (coins), store price (the store's third house costs
        if rid == 6:                          # more coins than a new player has: the catalog refuses it)
            f[9] = 9000
        f[12], f[13] = 2, 2                   # footprint in tiles
        if fields > 25:
            f[25] = 1                         # build minutes
        if fields > 21:
            f[21] = 5                         # build / upgrade price
        if table == 0:                        # a house sells from the inventory for f10 coins (menu 30)
            f[10] = 5 * (index + 1)
        if table == 1:                        # a workshop sells for f10 coins too (the move mode's sale, menu 33)
            f[10] = 3
        if table in (0, 1) and index == 0:
            l[3] = IDS[table][1]              # the next level (upgrade) of the first house and the first field
        if table == 1:                        # a workshop's work (Unit.collectOne) runs f25 minutes, then
            f[23] = 25                        # yields 25 of balance f22 (0: coins) when collected (deliverOne)
            f[18] = 5                         # built or upgraded, it waits for its input (Unit.hasPendingInput:
                                              # menu 32)
            f[33] = 3                         # its work done at once costs f33 cash (Unit.priceOf: menu 60)
    if table == 10:                           # quests: one objective each, a coin reward; the first is open
        f[8], f[10], f[11] = 50, 10, 0        # (conditions f3, f5: 9 none), each next one waits for the one
        f[13], f[14] = (3 << 12) | index, (3 << 12) | (index + 100)   # before it (f3 0: the quest in link 1);
        # map 0's chain is 214, 215 (finishing 215 ends it: QuestManager.finishQuestDialog); 216..219 all wait for
        # 215, so that the town's quest bar has four quests to go through; 230 waits for 219 (once it is done, the
        # town's monster comes round: GameLogic2.triggerRandomEvent)
        f[3], f[5] = 9 if index == 0 else 0, 9
        if index > 0:
            l[1] = 219 if rid == 230 else IDS[10][min(index, 2) - 1]
        if links > 3:
            l[3] = IDS[11][index % len(IDS[11])]
    if table == 11:                           # objectives: once (f3) the player works a building (event 19,
        f[2], f[3], f[5], f[7], f[8] = 19, 1, (3 << 12) | (200 + index), 0, -1   # Unit.notifyChanged), any (f7 0, f8 -1)
    if table == 12:
        f[22], f[23], f[24] = 1, 5, 1
    if 1255 <= rid <= 1262:                   # the energy packs (menu 45): 1255.. stat 3, 1259.. stat 5 (the energy
        k = (rid - 1255) % 4                  # work spends); the k-th costs PACK_PRICES[k] cash (f9) for 5 (k + 1)
        f[9], f[24], f[4] = PACK_PRICES[k], 5 * (k + 1), 40 + k   # of the stat (f24), icon f4
    # the offers that cover a shortfall (the offer panel, menu 47, when Unit.interact finds one): of workers
    # (MenuScreen.loadSecondaryOffers: houses housing f29 workers, the first for coins, 8 for cash), such as the
    # home town's workplace 61 (table 8), which takes 6 (f22) where its houses give none; of stat 3 over its cap
    # 50 (loadPrimaryOffers: decorations making up f23 of it, 300 for coins, 301 for cash), such as table 2's
    # building 20, which gives 40 (f23) of stat 3 (f22) when collected (Unit.tapTwo)
    if rid == 8:
        f[8], f[9], f[29] = 1, 20, 3
    if rid == 61:
        f[22] = 6
    if rid == 20:
        f[22], f[23] = 3, 40
    if table == 13:                           # decorations are of kind 6 (Unit.kindCost -100): put down, one
        f[1], f[23] = 6, 10                   # is used up from the inventory, with no build (planInteraction)
        f[8], f[9] = (0, 10) if rid == 300 else (1, 20)
    if rid == WELL:                           # the well: working it takes 30 energy (stat f25 5, amount f26), more
        f[25], f[26] = 5, 30                  # than a new game has: its tap opens the energy packs (Unit.actionA);
        f[1] = 2                              # a kind of building the quests' objectives do not count (event 19)
    if table == 15:                           # the board game's pieces: sheet, health, weight, hand group (the
                                              # hand's place: GameLogic2.filterByCategory; 502 fills its bonus slot)
        f[3], f[22], f[27], f[32] = 40, 15, 1, index
        f[23], f[24], f[28], f[29] = 8, 16, 1, 2  # walk, run speeds, the wait between moves in 4 s (setState3)
        # reach: a shot is taken while a piece is this near the player (GameState.hasNearbyObject), and the pieces
        # this near a shot's target run off (GameLogic2.notifyNearbyUnits); a hit's and a kill's points
        # (MonsterSprite.applyDamage: f30 times the booster's strength, the kill what is left of f31)
        f[26], f[30], f[31] = 64, 2, 10
    if table == 17:                           # the drop game's prizes (GameController.findEntities): one for each
        option, drops = index // 10, index % 10   # roll option (f1) and the drops' kinds (f2: getTriangleId); a
        f[1], f[2], f[5] = option, drops, -1      # balance (f5 -1, no item): coins, or cash for the dearest
        f[3], f[4] = (1, drops + 1) if option == 2 else (0, (20 if option == 0 else 100) * (drops + 1))
    name = ('r%d' % rid).encode('latin-1')
    return (le(len(name), 2) + name + le(rid, 4) + b''.join(le(v, 4) for v in f)
            + b''.join(le(v, 4) for v in l))


def tables():
    entries = [None] * 19
    for table, (entry, fields, links) in TABLES.items():
        ids = IDS[table]
        rows = [record(table, i, rid, fields, links) for i, rid in enumerate(ids)]
        entries[entry] = (0, le(len(rows), 4) + b''.join(rows))
    # entry 14: constants (QuestFlow.readConstants)
    # experience thresholds (index: the level reached from): map 0's two quests (10 each) reach level 5, where
    # the home town's main menu opens the area menu (travel)
    consts = [[0, 20, 20, 20, 20] + [500 * i * i for i in range(5, 50)],
              [500, 10, 0, 20, 20, 20, 0, 0, 100],             # starting balances
              [-1, -1, -1, 50, 50, 50, -1, -1, -1],             # caps
              [20, 20, 20],                                     # starting energy by difficulty
              [0, 1, 2, 3, 4, 5, 6, 7],                         # store tab order
              [(2 << 12) | (900 + i) for i in range(8)],        # tab titles
              [60] * 8,                                         # area reward waits (minutes)
              IDS[0] + IDS[1] + IDS[2] + IDS[3] + IDS[12], IDS[4] + IDS[5] + IDS[8] + IDS[13]]
    entries[14] = (0, obj2(consts, 'i'))
    # entry 17: the tutorial's script (QuestFlow.advanceScript: {step, event, a, b, next step}): on map 0 the
    # player takes a quest (event 0: quest panel 13, row 33) and collects its reward (reward panel 14, row 13),
    # twice; then the step is 17, past the tutorial: the game starts in the home town (loading stage 312)
    entries[17] = (0, obj2([[0, 0, 13, 33, 1], [1, 0, 14, 13, 2], [2, 0, 13, 33, 3], [3, 0, 14, 13, 17]], 'i'))
    # entry 18: the minigames' and random events' rules (GameLogic2.loadRules): int[][][]
    entries[18] = (0, obj3([
        # (the town's random events: the monster (kind 0) each time one comes round; the drop game's three kinds
        # of drop: one in three each; per kind {-, animation, idle animation})
        [[100, 0, 0], [0, 1], [4, 10], [995, 999], [995, 999, 1000, 1017], [0, 0, 0, 0], [1, 1], [34, 33, 33],
         [1053, 1060], [1, 1], [0, -1, 0, 0], [82]],
        # ([4] is unused: the boosters' stats are [18])
        [[0, 0, 10, 10]], [[1053, 1]], [[0, 1, 2], [0, 3, 4], [0, 5, 6]], [[10, 5, 1]], [[0, 0, 0]],
        # [6], [7] the free roll (menu 58): its button rows and their options, each option's cost {currency, amount}
        [[9, 0], [10, 1], [11, 2]], [[0, 100], [0, 200], [1, 5]],
        # [8] the store: the currency panel's four packages of coins, then of cash: what each gives,
        # its price in the other currency when bought in the game, its icon (frame of menu 36 row 3); then
        # the boosters' and the potions' item ids (table 12; the id of the potion armed on the board is its
        # kill's bonus: MonsterSprite.applyDamage)
        [[500, 1200, 2500, 6000], [5, 10, 20, 45], [60, 61, 62, 63],
         [10, 25, 60, 150], [1000, 2400, 5500, 13000], [64, 65, 66, 67],
         [1060, 1263, 1264], [1051, 1054]],
        # [9], [10] the store's list (menu 26): the name and the info texts of each of its five tabs' entries,
        # [11..15] each tab's entries' icons {sprite, frame} (tab 3 has one more, shown only in the full list)
        [[(2 << 12) | (950 + 10 * t + i) for i in range(GUIDE[t])] for t in range(5)],
        [[(2 << 12) | (1000 + 10 * t + i) for i in range(GUIDE[t])] for t in range(5)]]
        + [[[GUI_SPRITE, 60 + 10 * t + i] for i in range(GUIDE[t])] for t in range(5)]
        # [16] the items that finish a building's work at once (the collect panel, menu 19)
        + [[[1048, 1049]]]
        # [17] a home town area's price (its panel, menu 29): {people, coins, wood, cash}
        + [[[0, 100, 60, 8]]]

        # [18] the board game's boosters (the set-up panel, menu 50): {icons, lives divisor}: 3, 4 and 6 lives
        + [[[1, 4], [2, 3], [3, 2]]], 'i'))
    write_pack('/13', [[e for e in entries]])


def obj3(planes, kind):
    """An int[][][] in ByteUtil.readObject form (nested, f != 2: 3-D)."""
    code = {'b': 0, 's': 1, 'i': 2}[kind]
    n = len(planes)
    head = bytes([(code | 4) | (8 if n > 255 else 0) | (3 << 4)]) + (le(n, 2) if n > 255 else le(n, 1))
    return head + b''.join(obj2(p, kind) for p in planes)


# ---- maps ("/10" entry m: records u8 method, s16 id, s16 x, s16 y, u8 n, n x s16; "/11" 3m..3m+2 tiles) ----

TOWN = 56


def map_record(method, rid, x, y, args):
    return bytes([method]) + le(rid, 2) + le(x, 2) + le(y, 2) + bytes([len(args)]) + b''.join(le(a, 2) for a in args)


# maps: 0 the first area (the quests' map), 1 the home town, 2.. the other areas (GameLogic2.loadRules)
MAP_COUNT = 5


def maps():
    levels = []
    for m in range(MAP_COUNT):
        # the home town's areas (4 x 4 of 14 x 14 tiles, GameLogic.tileIndex) are closed but 5, 6 and 10
        # (GameLogic.initDirectionFlags): its start stands in area 6 (tile 30, 26), its buildings in 10 and 6
        # (tiles 29, 33 to 37, 25), so that the player's ways between them keep to those two areas
        dx = 72 if m == 1 else 0
        recs = map_record(101, 0, 18 * TOWN, 0, []) + map_record(101, 0, 18 * TOWN, 18 * TOWN, [])
        recs += map_record(100, 0, 18 * TOWN + dx, 18 * TOWN // 2, [])
        # a few buildings of the unit tables, placed (args: _, _, _, template, state, placed)
        # (the home town's workplace, table 8, waits in its countdown for the 6 workers it takes: Unit.inCountdown)
        for k, (table, rid) in enumerate([(0, 4), (1, 10), (2, 20), (8, 61 if m == 1 else 60)]):
            state = 11000 if rid == 61 else 0
            recs += map_record(table, 100 + k, 18 * TOWN + dx + 72 * (k - 2), 18 * TOWN // 2 + 54, [0, 0, 0, rid, state, 1])
        if m == 1:                            # the home town's well (Game.units[4]), at work (state 1)
            recs += map_record(0, 104, 18 * TOWN + dx + 144, 18 * TOWN // 2 + 54, [0, 0, 0, WELL, 1, 1])
        levels.append((0, recs))
    write_pack('/10', [levels])
    tiles = []
    for m in range(MAP_COUNT):
        cols, rows = 2 * TOWN, TOWN
        tiles.append((0, le(cols, 2) + le(rows, 2) + bytes([0] * (cols * rows))))
        tiles.append((0, bytes([0] * (cols * rows))))
        tiles.append((0, bytes([255] * (cols * rows))))
    write_pack('/11', [tiles])
    bounds = map_record(101, 0, 0, 0, []) + map_record(101, 0, 360, 360, [])
    # the board game's levels: the player stands amid the pieces (start point, method 100), on the part of the
    # screen where they are drawn and can be tapped (GameLogic.drawSprites, Actor.updateVisible)
    write_pack('/14', [[(0, bounds + map_record(100, 0, 144, 162, []))] * 4])
    write_pack('/16', [[(0, bounds)] * 4])
    # the drop game's levels (10 x 10 tiles from the corner at 0, 0): a throw goes near one of the rocks (a
    # decoration, table 13), two in each quarter of the map (GameController.initGrid)
    rocks = b''.join(map_record(13, 200 + k, (c - r) * 18, (c + r) * 9 + 9, [0, 0, 0, 300, 0, 1]) for k, (c, r)
                     in enumerate([(1, 2), (3, 3), (6, 1), (8, 3), (6, 6), (8, 8), (1, 7), (3, 8)]))
    write_pack('/18', [[(0, bounds + rocks)] * 4])
    for name in ('/15', '/17', '/19'):
        entries = []
        for level in range(4):
            entries += [(0, le(24, 2) + le(24, 2) + bytes(24 * 24)), (0, bytes(24 * 24)), (0, bytes([255] * 576))]
        write_pack(name, [entries])
    write_pack('/3', [[(0, b'')]])


def main():
    os.makedirs(OUT, exist_ok=True)
    # GameCanvas.loadSoftKeyImages cuts the soft key and key icons out of this 57x120 image
    with open(os.path.join(OUT, 'icon_softkey.png'), 'wb') as f:
        f.write(png(57, 120, (255, 255, 255, 255)))
    sprites()
    sounds()
    math_tables()
    text()
    menus()
    tables()
    maps()


if __name__ == '__main__':
    main()
