#!/usr/bin/env python3
"""Writes the game's placeholder resources into this folder: blank art (plain rectangles in
SpriteSheet's layout), short plain texts, short MIDI sounds, blank PNGs, small levels and level
graphs. Run: python3 make_data.py

Levels (/wN.bin; layer A = cellTiles, B = cellIds, C = cellTypes, one signed byte per cell):
  A -1 empty, 80 wall (ring round every level), 2 gem (counted by initSaveData as the level's
  target), 81 on the exit cell = the closed exit (cleared by collectGem when itemsLeft hits 0).
  C -1 nothing, 60 = hero start, 61 = exit (under A 81): startLevel puts the hero and
  exitX/exitY there and clears those two C cells to -1; itemsLeft = count of A 2.
  B is 0 but where a kind reads it: a chest's content (4 red key, 5 green key, 0 a gem), a trap's
  class (-1 arms near the hero, 2 when he steps off it), 8 on the upper half of a rope post, 1 on
  a crumbling block (lit).
  A normal level is 52x10: start (2,4), exit (49,4), 4 gems on row 4 (x 10, 20, 30, 40) and one
  arrangement of the play code's kinds (ARRANGED), partners together; a wall column makes it the
  only way on. The hero strikes from world 1 on (saveData[9] 1) and hooks in world 2 (2), so what
  needs a strike is in worlds 1 and 2 and the hook's kinds in world 2; loose objects (A 0 1 8 19 43 46 49)
  fall until something holds them, so they rest on the floor row 8 or on a gem:
    w0 L0  save point C 4 (30,2); boulder A 0 (40,3) on the gem (40,4): stopping there crushes
    w0 L1  chest C 14 (12,4) holding a red key, red door C 9 (25,4) over its gate C 7 (25,5)
    w0 L2  the same with a green key and a green door C 8
    w0 L3  traps C 3: class 2 at (15,4) on the way, class -1 at (25,3) beside it
    w0 L4  rope: posts A 48 at x 20 and 30 (lower half row 8, upper half row 7), the rope on row 7
           between them through A 31 (25,7); walls under it and at its ends
    w0 L6  chest C 33 (12,4) holding a gem, plate C 6 (15,4), fading cell C 36 (25,4)
    w0 L7  pushed along the floor row 8: boulder A 0 (14,8), boxes A 19 (24,8) and A 43 (34,8)
    w0 L9  homing fire A 45 (25,3); boulder A 0 (40,3) on the gem (40,4) on shallow water C 35,
           where standing under it is safe
    w0 L10 crumbling block A 37 (25,4) in a wall column
    w0 L11 objects that only draw, row 8 from x 12, 3 apart: A 8 11 12 14 16 21 22 23 28 36 44 54
    w0 L12 floors that only draw, row 6 from x 12, 3 apart: C 5 20 21 22 23 24 25 27 28 31 32 34 37
    w1 L1  fuse chain: a wall column of A 30 at x 16
    w1 L2  a wall column of A 10 at x 16 (a struck one leaves floor C 32)
    w1 L3  struck: homing fire A 45 (24,3); row 8 from x 14, 6 apart: one-hit box A 43, A 1 46 49 50
    w2 L1  lever A 18 (14,3); lava: C 15 at (11..13,6) and a wall column of A 35 at x 16 (the
           lever turns them into A 34 and C 16; world 2, where the lava's colours show); a rope
           post stands in the lava, its lower half at (12,6)
    w2 L2  hooked from two cells away: A 47 (14,4), A 14 (24,4), A 11 (34,4)
  The other normal levels hold only the gems.
"""
import os, struct, zlib

OUT = os.path.dirname(os.path.abspath(__file__))
COLORS = [0xffffffff, 0xffffff00, 0xff00c0ff, 0xffff6060, 0xff60ff60, 0xffc080ff, 0xffff9900,
          0xff808080, 0xff4060c0, 0xff008060]
color = [0]


def write(name, data):
    with open(os.path.join(OUT, name.lstrip('/')), 'wb') as f:
        f.write(data)


def archive(entries):
    index, offset = bytearray([len(entries)]), 0
    for e in entries:
        index += struct.pack('<II', offset, len(e))
        offset += len(e)
    return bytes(index) + b''.join(entries)


def sheet(n=1, w=16, h=16, anims=1, alen=4, dur=2, pals=1, sizes=None, head=(0, 10, 255),
          fmods=None, alens=None):
    """n modules, frame i = module i at (0,0); animations of alen records (frame j, dur ticks)."""
    sizes = sizes or [(w, h)] * n
    fmods = fmods or [[(i, 0, 0)] for i in range(len(sizes))]
    alens = alens or [alen] * anims
    b = bytearray([len(head)]) + bytes(head)
    b += struct.pack('<H', len(sizes)) + b''.join(struct.pack('BB', *s) for s in sizes)
    b += struct.pack('<H', sum(map(len, fmods)))
    b += b''.join(struct.pack('Bbbb', m, dx, dy, 0) for f in fmods for m, dx, dy in f)
    b += struct.pack('<H', len(fmods)) + bytes(len(f) for f in fmods)
    for f in fmods:
        b += struct.pack('BBBB', 0, 0, max(sizes[m][0] for m, _, _ in f), max(sizes[m][1] for m, _, _ in f))
    b += struct.pack('<H', len(alens)) + bytes(alens)
    b += b''.join(struct.pack('<5h', j % len(fmods), dur, 0, 0, 0) for a in alens for j in range(a))
    b += bytes([pals])
    for p in range(pals):
        b += struct.pack('<I', COLORS[(color[0] + p) % len(COLORS)])
    color[0] += 1
    return bytes(b)


def font():
    # Glyph g = char 32+g (g 1..94), glyph 0 for anything else: capitals, digits 5x7, small
    # letters 5x5 two pixels down, other signs 3x3 four pixels down. Glyph 0's dx 1 is the spacing.
    mods = [(0, 1, 0)]
    for c in range(33, 127):
        ch = chr(c)
        mods.append((1, 0, 2) if ch.islower() else (0, 0, 0) if ch.isalnum() else (2, 0, 4))
    return sheet(sizes=[(5, 7), (5, 5), (3, 3)], fmods=[mods], pals=2, head=(0, 9, 255))


def charmap():
    return bytes(c - 32 if 33 <= c < 127 else 0 for c in range(256))


def strings(texts):
    return archive([b''.join(t.encode('latin-1') + b'\0' for t in texts)])


def midi(notes, length=24):
    track = bytes([0, 0xc0, 0])
    for n in notes:
        track += bytes([0, 0x90, n, 100, length, 0x80, n, 0])
    track += bytes([0, 0xff, 0x2f, 0])
    return b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96) + b'MTrk' + struct.pack('>I', len(track)) + track


def png(w, h, rgb=(96, 96, 96)):
    def chunk(t, d):
        return struct.pack('>I', len(d)) + t + d + struct.pack('>I', zlib.crc32(t + d))
    raw = b''.join(b'\0' + bytes(rgb) * w for _ in range(h))
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 2, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(raw)) + chunk(b'IEND', b''))


def level(w, h, start, exit, gems, feats=()):
    # feats: ((x, y), A, C) or ((x, y), A, C, B); a chest's B is 4 (a red key) unless given.
    a, b, c = [bytearray(w * h) for _ in range(3)]
    for y in range(h):
        for x in range(w):
            a[x + y * w] = 80 if x in (0, w - 1) or y in (0, h - 1) else 0xff
            c[x + y * w] = 0xff
    for f in [(start, 0xff, 60), (exit, 81 if gems else -1, 61)] + [(g, 2, 0xff) for g in gems] + list(feats):
        (x, y), av, cv = f[:3]
        a[x + y * w], c[x + y * w] = av & 0xff, cv & 0xff
        b[x + y * w] = (f[3] if len(f) > 3 else 4 if cv == 14 else 0) & 0xff
    return struct.pack('<HH', w, h) + bytes(a + b + c)


def walls(cells, a=80):
    return [(cell, a, -1) for cell in cells]


def wall(x, a=80, gap=()):
    return walls(((x, y) for y in range(1, 9) if y not in gap), a)


def key_door(key, door):
    return [((12, 4), -1, 14, key), ((25, 4), -1, door), ((25, 5), -1, 7)] + wall(25, gap=(4, 5))


ARRANGED = {
    (0, 0): [((30, 2), -1, 4), ((40, 3), 0, -1)],
    (0, 1): key_door(4, 9),
    (0, 2): key_door(5, 8),
    (0, 3): [((15, 4), -1, 3, 2), ((25, 3), -1, 3, -1)],
    (0, 4): [((20, 8), 48, -1), ((20, 7), 48, -1, 8), ((30, 8), 48, -1), ((30, 7), 48, -1, 8),
             ((25, 7), 31, -1)] + walls([(19, 7), (31, 7)] + [(x, 8) for x in range(21, 30)]),
    (0, 6): [((12, 4), -1, 33, 0), ((15, 4), -1, 6), ((25, 4), -1, 36)],
    (0, 7): [((14, 8), 0, -1), ((24, 8), 19, -1), ((34, 8), 43, -1)],
    (0, 9): [((25, 3), 45, -1), ((40, 3), 0, -1), ((40, 4), 2, 35)],
    (0, 10): wall(25, gap=(4,)) + [((25, 4), 37, -1, 1)],
    (0, 11): [((12 + 3 * i, 8), k, -1) for i, k in enumerate([8, 11, 12, 14, 16, 21, 22, 23, 28, 36, 44, 54])],
    (0, 12): [((12 + 3 * i, 6), -1, k) for i, k in enumerate([5, 20, 21, 22, 23, 24, 25, 27, 28, 31, 32, 34, 37])],
    (1, 1): wall(16, 30),
    (1, 2): wall(16, 10),
    (1, 3): [((24, 3), 45, -1)] + [((14 + 6 * i, 8), k, -1) for i, k in enumerate([43, 1, 46, 49, 50])],
    (2, 1): [((14, 3), 18, -1)] + [((x, 6), -1, 15) for x in (11, 13)] + wall(16, 35)
            + [((12, 6), 48, 15), ((12, 5), 48, -1, 8)],
    (2, 2): [((14, 4), 47, -1), ((24, 4), 14, -1), ((34, 4), 11, -1)],
}


def normal(gems=4, feats=()):
    # 52x10: start left, exit right, 4 gems on the middle row, and the level's arrangement.
    return level(52, 10, (2, 4), (49, 4), [(10 + 10 * i, 4) for i in range(gems)], feats)


def ledge(row, xs, holes, boulders):
    # A ledge of walls with holes, and boulders on it that the hero pushes along the row above
    # into a hole, to fall on the boss below.
    return walls((x, row) for x in xs if x not in holes) + [((x, row - 1), 0, -1) for x in boulders]


# Scene 1: the rock's top starts at the smoke's row 42 (76 rows, 544 px above the bottom); the hero
# climbs from the crater past four ledges to the exit. Scene 4: the boss's pits are the holes of
# the ledge row 9, columns 10-11, 13-14 and 16-17. Scenes 3 and 5: the boss walks rows 21-22
# above the floor row 23.
ARENA = lambda w: walls((x, 23) for x in range(1, w - 1)) + ledge(20, range(1, w - 1), (15, 18, 21),
                                                                 (7, 9, 11, 14, 17, 20))
SPECIAL = {
    (0, 5): lambda: level(24, 76, (3, 41), (20, 2), [(12, 41), (12, 30), (12, 22), (12, 14)],
                          walls((x, y) for x in range(1, 23) for y in (43, 34, 26, 18, 10)
                                if (x, y) not in ((22, 34), (1, 26), (22, 18), (1, 10)))),
    (0, 8): lambda: level(24, 14, (2, 6), (21, 6), [(6, 6), (12, 6), (16, 8)],
                          ledge(9, range(3, 20), (10, 11, 13, 14, 16, 17), (5, 7, 9, 12, 15, 18))),
    (0, 13): lambda: level(64, 8, (2, 3), (62, 3), [(12, 3), (24, 3), (36, 3), (48, 3)],
                           [((5, 5), -1, 14), ((8, 5), -1, 9), ((10, 5), -1, 7), ((15, 5), 0, -1),
                            ((15, 6), 19, -1), ((20, 6), 45, -1), ((5, 6), 0, -1)]),
    (1, 9): lambda: level(26, 26, (3, 12), (22, 12), [(6, 12), (11, 8), (18, 12)], ARENA(26)),
    (2, 10): lambda: level(24, 26, (2, 8), (21, 8), [(6, 8), (12, 8), (17, 8)], ARENA(24)),
    # The level map reads the save entry after a world's last level, which is the first two bytes
    # of level 0's entry (gems taken, gems): in worlds 1 and 2 level 0 has no gems (and an open
    # exit), so that read points at the save's header.
    (1, 0): lambda: normal(0),
    (2, 0): lambda: normal(0),
}
COUNTS = [15, 14, 16]
for wd, count in enumerate(COUNTS):
    levels = [SPECIAL[wd, i]() if (wd, i) in SPECIAL else normal(4, ARRANGED.get((wd, i), ())) for i in range(count)]
    write('/w%d.bin' % wd, bytes([0, count]) + b''.join(levels))


def graph(ids, secret=None):
    # Nodes in a snake of rows of 5, two cells apart, each linked both ways with its neighbours
    # in the chain; the node id is the level index.
    pos = [(1 + 2 * (i % 5 if i // 5 % 2 == 0 else 4 - i % 5), 1 + 2 * (i // 5)) for i in range(len(ids))]
    data = b''
    for i, (x, y) in enumerate(pos):
        links = [pos[j] for j in (i - 1, i + 1) if 0 <= j < len(ids)]
        data += bytes([x, y, 1 if ids[i] == secret else 0, ids[i], len(links)]) + b''.join(bytes(p) for p in links)
    return struct.pack('<HB', len(data), len(ids)) + data


# The first secret (kind 1) node of a world is its level limit: the levels from it on end with the
# results, and the cheat page opens the levels up to it (in world 2 one more). World 0 starts at
# level 13 (the new game's level) and has one level more than its map shows; the cheat page's
# "open all" takes each world to its last map level (world 0: 13, world 1: 13, world 2: 15).
write('/map_angkor.out', graph([13] + list(range(13)), secret=12))
write('/map_scotland.out', graph(list(range(14)), secret=12))
write('/map_tibet.out', graph(list(range(13)) + [14, 13, 15], secret=14))

LABELS = ['New game', 'Continue', 'Options', 'More games', 'Help', 'About', 'Exit', 'Text 7',
          'Room 1', 'Room 2', 'Room 3', 'Room 4', 'Room 5', 'Text 13', 'Room 6', 'Room 7', 'Room 8',
          'Room 9', 'Room 10', 'Room 11', 'Room 12', 'Room 13', 'Room 14', 'Room 15', 'Text 24',
          'Resume', 'Restart', 'Main menu', 'World 1', 'World 2', 'World 3', 'Extras', 'Sound on',
          'Sound off', 'No ammo', 'Game over', 'Hint', 'Loading', 'Level', 'gems', 'Wait',
          'Text 41', 'Text 42', 'Gems', 'Coins', 'Extra 1', 'Extra 2', 'Secret room',
          'Level done', 'Leave level', 'Vibra on', 'Vibra off', 'Text 52', 'Next', 'Text 54',
          'Text 55', 'Text 56', 'Text 57', 'Text 58', 'Text 59', 'Cheat 1', 'Cheat 2', 'Cheat 3',
          'Cheat 4', 'Cheat 5', 'Value', 'On', 'Off', 'Save is lost. Go on?', 'Start a new game?',
          'Text 70', 'Text 71', 'Shop', 'Text 73', 'You have', 'Text 75', 'Text 76', 'Text 77',
          'Text 78', 'to go on', 'Text 80', 'Owned', 'Press a key', 'Text 83', 'Text 84', 'Item 1',
          'Item 2', 'Item 3', 'Item 4', 'Not enough', 'Price', 'Bought', 'New world open',
          'Text 93', 'Text 94', 'Text 95', 'Back', 'Please wait', 'Done', 'New item', 'Yes', 'No',
          'Quit the game?', 'Find all gems and walk to the exit.', 'Arrows move.',
          'Fire acts.', 'Boulders fall.', 'Watch out', 'for traps.', 'coins', 'Total', 'Score',
          'Text 112', 'Are you sure?', 'coins']
IGA = ['Game 1', 'Game 2', 'Game 3', 'New games', 'Top games', 'Pick 1', 'Pick 2', 'Pick 3',
       'More', 'Top 1', 'Top 2', 'Top 3', 'More', 'Line 1', 'Line 2', 'Line 3', 'Press a key',
       'Press a key to see more'] + ['Promo-%d' % i for i in range(13)] + [
       'Visit', 'Get it', 'Promo', 'Leave the game?']
assert len(LABELS) == 115 and len(IGA) == 35

write('/mc', charmap())
write('/tips.f', archive([t.encode('latin-1') for t in [
    'Collect every gem to open the exit.', 'Push boulders with the arrows.', 'Fire acts on what you face.',
    'Keys open doors of their colour.', 'Ropes carry you across gaps.', 'Water flows when a wall opens.',
    'Falling boulders hurt.', 'Coins buy upgrades in the shop.', 'Gems open new areas.']]))
write('/lang.f', strings(LABELS))
write('/lang_IGA.f', strings(IGA))
write('/cr.f', archive([b'Credits\nPlaceholder data\nmade by make_data.py\n\n$' + b' ' * 64 + b'\n\n']))
write('/snd.f', archive([midi([60 + n % 12, 64 + n % 12, 67 + n % 12] * (3 if n >= 16 else 1))
                         for n in range(21)]))
for i in range(1, 5):
    write('/ad%d' % i, png(100, 60))
write('/i', png(45, 30, (160, 160, 60)))
write('/m', png(15, 15, (60, 160, 160)))

write('/ui.f', archive([sheet(12, 48, 24, anims=2), font(), sheet(20, 6, 8), sheet(4, 10, 8),
                        sheet(1, 8, 8)]))
write('/cm.f', archive([sheet(1), sheet(18, 12, 12, pals=3), sheet(16, 12, 12, pals=2),
                        sheet(8, 8, 8, alen=8), sheet(2, 8, 8), sheet(1, 8, 8), sheet(8),
                        sheet(8, 12, 12, anims=6, alen=8)]))
write('/demoui.f', archive([sheet(8, 12, 12, pals=2)]))
write('/iga.f', archive([sheet(7, 8, 8)]))
write('/spl.f', archive([sheet(1, 128, 160), sheet(1, 64, 10)]))  # the title picture fills the play area
for wd in range(3):
    write('/%d.f' % wd, archive([sheet(57, anims=8, alen=16), sheet(8, alen=16), sheet(48),
                                 sheet(1)]))
for g in range(5):  # 43 object sheets: 34 frames, 32 animations of 16 records (48 ticks), 3 palettes
    write('/gen%d.f' % g, archive([sheet(34, 12, 12, anims=32, alen=16, dur=3, pals=3)
                                   for _ in range(10 if g < 4 else 3)]))
write('/o.f', archive([sheet(16, anims=49, alen=16, dur=1, pals=5), sheet(4, 16, 24)]))
write('/mmv.f', archive([sheet(sizes=[(100, 96)] + [(16, 16)] * 3), sheet(1, 20, 14),
                         sheet(1, 20, 14), sheet(1, 20, 14), sheet(4, 10, 10), sheet(4, 12, 12)]))
write('/ms.f', archive([sheet(19, 10, 10), sheet(1, 128, 128)] + [sheet(1, 100, 12) for _ in range(3)]))
write('/mm0.f', archive([sheet(4, anims=3), sheet(4, anims=3), sheet(2)]))
color[0] += 5  # the bosses and the pillars stand out from the ground and walls of their worlds
write('/mm1.f', archive([sheet(8, 32, 32, anims=14, alen=8)]))
write('/b0.f', archive([sheet(8, 32, 32, anims=14, alen=8), sheet(2, 16, 16)]))
write('/b1.f', archive([sheet(8, 32, 32, anims=14, alen=8)]))

# Scripted scenes (/sc.f): the actor slots 0-17, each its sheet and parts, a part its record count
# and records {frame, ticks, x, y}: the figure's frame for the ticks on map cell (x, y). The intro
# queues 15 after a death and 17 after its banner; each shows the cells the restart clears.
SCENES = {15: [[(0, 16, 34, 3), (1, 8, 35, 3), (0, 8, 36, 3), (1, 8, 37, 4), (0, 8, 38, 5), (1, 24, 39, 5)],
               [(2, 16, 38, 6), (0, 32, 37, 6), (1, 24, 36, 4)]],
          17: [[(0, 16, 44, 3), (1, 8, 45, 4), (0, 8, 46, 5), (1, 24, 46, 6)],
               [(2, 16, 48, 6), (0, 32, 50, 6)]]}
write('/sc.f', bytes([18]) + b''.join(bytes([0, len(SCENES.get(n, []))]) + b''.join(
    bytes([len(part)]) + b''.join(bytes(r) for r in part) for part in SCENES.get(n, [])) for n in range(18)))
