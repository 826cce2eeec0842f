#!/usr/bin/env python3
"""Writes the game's resource files (i, l, p, g0..g3, s, b0) into src/main/resources.

Run from the project's root: python3 tools/make_resources.py
The formats are those the game reads (see ../shared/reconstruction/resources.md). The images are
plain placeholders: solid colours, one per piece kind and layer; the sounds are short square-wave tones.
"""
import os
import struct

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), "..", "src", "main", "resources")

# ---- key codes of MicroEmulator's default device, stored +50
UP, DOWN, LEFT, RIGHT, FIRE, SOFT1, SOFT2, CLEAR = 49, 48, 47, 46, 45, 44, 43, 42
DIGIT = [98 + d for d in range(10)]

# ---- menus: (id, record); record = kind, title label, then the kind's fields
MENUS = [
    (0, [0, 0, 8, 0, 1, 21, 2, 3, 4, 6, 5]),   # main: Continue, Play, Hard mode, Options, High scores, Help, About, Exit
    (1, [0, 14, 2, 17, 18]),                   # options: sound on/off, volume
    (2, [0, 34, 5, 10, 11, 2, 4, 16]),         # in-game: Resume, Restart level, Options, Help, Main menu
    (3, [1, 17, 1, 42]),                       # about text
    (4, [0, 15, 3, 22, 23, 7]),                # high scores: Normal, Hard, Reset
    (5, [2, 15, 0, 0]),                        # scrolling text screen
    (6, [1, 16, 1, 40]),                       # help text
    (9, [2, 39, 0, 0]),                        # start-level screen
    (12, [1, 46, 2, 0]),                       # normal table
    (13, [1, 47, 2, 1]),                       # hard table
]
# ---- menu items 0..25: type, target, state, label
ITEMS = [
    (3, 0, 2, 13), (3, 0, 0, 11), (1, 1, 0, 14), (1, 4, 0, 15), (1, 6, 0, 16), (2, 1, 0, 19),
    (1, 3, 0, 17), (2, 1, 0, 24), (0, 0, 2, 0), (2, 1, 0, 25), (3, 0, 0, 26), (3, 0, 0, 27),
    (2, 0, 0, 5), (2, 0, 0, 1), (2, 0, 0, 2), (0, 0, 2, 0), (3, 1, 0, 31), (4, 0, 0, 20),
    (5, 0, 0, 21), (0, 0, 2, 0), (3, 0, 0, 22), (3, 0, 0, 12), (1, 12, 0, 22), (1, 13, 0, 23),
    (0, 0, 2, 0), (0, 0, 2, 0),
]

LABELS = [
    "Puzzle", "Yes", "No", "%1?", "Select", "Back", "Change", "Menu", "Resume", "On",
    "Off", "Play", "Hard mode", "Continue", "Options", "High scores", "Help", "About", "Loading", "Exit",
    "Sound", "Volume", "Normal", "Hard", "Reset high scores", "Enable sound", "Resume game", "Restart level",
    "Enter your name", "New high score!",
    "Please wait", "Main menu", "Clear", "OK", "Paused", "Good!", "Great!", "Excellent!", "Amazing!", "Select level",
    "Pick a piece with select, then pick a neighbour of the same colour: the piece moves onto it and "
    "their rings join.\nA piece with all three rings clears, with every connected piece of its colour "
    "that has the same rings.\nClear enough pieces to fill the gauge and finish the level. The game ends "
    "when no move is left.\nHard mode: enemies strip a ring from their cell when their countdown runs out.",
    "Skip",
    "Puzzle\nA game of layered pieces.\nPlaceholder art and sounds.",
    "Level", "Version 1.0", "Vibration", "Normal scores", "Hard scores", "Score", "Time",
    "OK", "Main menu", "Level complete", "Game over", "Time up", "Bonus", "Hint",
    "Level %1", "No more moves!", "Game over", "Out of time!", "Level complete!", "Well done!", "Level %1 - %2",
    "Move a piece onto a neighbour of the same colour: their rings join.",
    "A bouncing piece can jump onto any matching piece on the board.",
    "A white piece matches every colour.",
    "Clear a piece on a marked cell to blast the 3x3 block around it.",
    "An orange piece clears its whole row and column.",
    "A teal piece turns its neighbours into white pieces.",
    "Each piece holds up to three rings: small, middle and large.",
    "A piece with all three rings clears with every connected piece like it.",
    "Tutorial", "-",
]

# ---- palette: index 1..15 (0 is transparent)
RGB565 = [0x0000, 0xFFFF, 0xFB26, 0x367F, 0x0400, 0xF81F, 0xFCC0, 0x37F3, 0x8410, 0x4208,
          0xFFE0, 0x5474, 0x0010, 0xC618, 0x9B26]
BLACK, WHITE, RED, BLUE, GREEN, MAGENTA, ORANGE, TEAL, GREY, DARK, YELLOW, BOARD, NAVY, LIGHT, BROWN = range(1, 16)
KIND_COLOURS = [RED, BLUE, GREEN, MAGENTA, ORANGE, TEAL, WHITE]

# 3x5 digit glyphs, drawn 2x into 6x10 images
DIGITS = ["111101101101111", "010110010010111", "111001111100111", "111001111001111", "101101111001001",
          "111100111001111", "111100111101111", "111001001001001", "111101111101111", "111101111001111"]


def canvas(w, h, c=0):
    return [[c] * w for _ in range(h)]


def rect(px, x, y, w, h, c):
    for r in range(y, y + h):
        for q in range(x, x + w):
            px[r][q] = c
    return px


def ring(px, inset, thick, c):
    h, w = len(px), len(px[0])
    for r in range(inset, h - inset):
        for q in range(inset, w - inset):
            if min(r - inset, q - inset, h - 1 - inset - r, w - 1 - inset - q) < thick:
                px[r][q] = c
    return px


def digit(d, c):
    px = canvas(6, 10)
    for i, bit in enumerate(DIGITS[d]):
        if bit == "1":
            rect(px, (i % 3) * 2, (i // 3) * 2, 2, 2, c)
    return px


def images():
    img = [rect(canvas(120, 12), 0, 0, 120, 12, GREY), ring(rect(canvas(120, 30), 0, 0, 120, 30, NAVY), 0, 2, WHITE)]
    img += [rect(canvas(19, 19), 6, 6, 7, 7, c) for c in KIND_COLOURS]                       # 2-8 layer 1
    img += [rect(canvas(100, 60), 0, 0, 100, 60, LIGHT), rect(canvas(100, 60), 0, 0, 100, 60, BOARD),
            rect(canvas(100, 40), 0, 0, 100, 40, NAVY), rect(canvas(24, 24), 0, 0, 24, 24, YELLOW)]
    img += [rect(canvas(s, s), 0, 0, s, s, WHITE) for s in (3, 4, 5)]                       # 13-15 particles
    img += [rect(canvas(s, s), 0, 0, s, s, WHITE) for s in (5, 7, 9)]                       # 16-18 balloons
    img += [rect(canvas(19, 19), 0, 0, 19, 19, DARK)]                                       # 19 cell
    img += [rect(canvas(4, 152), 0, 0, 4, 152, LIGHT)] * 2 + [rect(canvas(152, 4), 0, 0, 152, 4, LIGHT)] * 2
    img += [rect(canvas(4, 4), 0, 0, 4, 4, LIGHT)] * 4                                      # 24-27 corners
    img += [ring(canvas(21, 21), 0, 2, WHITE), ring(canvas(21, 21), 0, 2, YELLOW), ring(canvas(19, 19), 0, 1, WHITE)]
    img += [rect(canvas(5, 5), 0, 0, 5, 5, WHITE), rect(canvas(9, 9), 0, 0, 9, 9, ORANGE),
            rect(canvas(11, 11), 0, 0, 11, 11, ORANGE), rect(canvas(5, 5), 0, 0, 5, 5, YELLOW)]
    img += [canvas(19, 19)] * 3                                                             # 35-37 unused
    img += [rect(canvas(7, 7), 0, 0, 7, 7, WHITE), rect(canvas(7, 7), 0, 0, 7, 7, GREY)]    # 38-39 timer
    img += [rect(canvas(7, 7), 0, 0, 7, 7, WHITE)] * 8                                      # 40-47 hint arrows
    img += [rect(canvas(8, 14), 0, 0, 8, 14, NAVY)] * 3 + [rect(canvas(52, 17), 0, 0, 52, 17, NAVY)]
    img += [digit(d, WHITE) for d in range(10)] + [digit(d, YELLOW) for d in range(10)]     # 52-71
    img += [ring(canvas(19, 19), 0, t, RED) for t in range(1, 6)]                           # 72-76 enemies
    img += [rect(canvas(16, 23), 0, 0, 16, 23, DARK)] * 3 + [rect(canvas(16, 23), 0, 0, 16, 23, GREEN)] * 3
    img += [rect(canvas(30, 12), 0, 0, 30, 12, YELLOW), rect(canvas(30, 12), 0, 0, 30, 12, WHITE)]
    img += [ring(canvas(19, 19), 3, 2, c) for c in KIND_COLOURS]                            # 85-91 layer 2
    img += [ring(canvas(19, 19), 0, 2, c) for c in KIND_COLOURS]                            # 92-98 layer 4
    assert len(img) == 99
    return img


def image_bytes(px):
    out = struct.pack(">HHB", len(px[0]), len(px), 0)
    for row in px:
        out += bytes(row)
    return out + b"\0"


def tone(period):
    samples = bytes(200 if (i // period) % 2 else 56 for i in range(800))
    fmt = struct.pack("<HHIIHH", 1, 1, 8000, 8000, 1, 8)
    return b"RIFF" + struct.pack("<I", 36 + len(samples)) + b"WAVEfmt " + struct.pack("<I", 16) + fmt \
        + b"data" + struct.pack("<I", len(samples)) + samples


# ---- sounds 0..15: (type, player or Sound slot, data); group 0 = 0..2, group 1 = 3..15
NOKIA_TONE = bytes([2, 74, 58, 64, 4, 0, 11, 16, 88, 0])
SOUNDS = [(0, 0, b""), (0, 0, b""), (3, 0, tone(4)), (0, 0, b""), (0, 0, b""), (3, 0, tone(4)),
          (3, 1, tone(6)), (3, 2, tone(8)), (3, 1, tone(6)), (0, 0, b""), (2, 0, NOKIA_TONE),
          (2, 1, NOKIA_TONE), (2, 2, NOKIA_TONE), (2, 3, NOKIA_TONE), (2, 4, NOKIA_TONE), (2, 5, NOKIA_TONE)]


def level_table(levels):
    ints = [len(levels)]
    for kinds, target, markers, flag_a, chance, flag_b, flag_c, hint_delay in levels:
        ints += [kinds, target, len(markers)]
        for col, row in markers:
            ints += [col, row]
        ints += [flag_a, chance, flag_b, flag_c, 0, hint_delay]
    return ints


def normal_levels():
    # levels 1..8 bring in one thing each, in the order of the tutorial pages 6..13
    out = []
    for level in range(1, 21):
        markers = [(3, 3)] if level >= 4 else []
        if level >= 15:
            markers.append((4, 4))
        out.append((3 if level <= 6 else 4, 10 + 5 * level, markers, int(level >= 2), 5 if level >= 3 else 0,
                    int(level >= 5), int(level >= 6), 10000))
    return out


def hard_levels():
    out = []
    for level in range(1, 34):
        markers = [] if level <= 11 else [(2, 5)] if level <= 23 else [(2, 5), (5, 2)]
        out.append((4, 20 + 5 * level, markers, 1, 5, 1, 1, 10000))
    return out


def enemy_masks():
    out = bytes([33])
    for level in range(1, 34):
        rows = [0] * 8
        for r in range(min(1 + (level - 1) // 4, 8)):
            rows[r] |= 1 << r
        out += bytes([max(4, 10 - (level - 1) // 5)] + rows)
    return out


def segment():
    chars = " 0.,?!-_'&@:;()/1ABC2DEF3GHI4JKL5MNO6PQRS7TUV8WXYZ9"
    offsets = [0, 2, 17, 21, 25, 29, 33, 37, 42, 46, 51]
    normal = level_table(normal_levels())
    hard = level_table(hard_levels())
    normal += [0] * (232 - len(normal))
    hard += [0] * (362 - len(hard))
    assert len(chars) == 51 and len(normal) == 232 and len(hard) == 362
    out = chars.encode("ascii") + bytes(offsets) + struct.pack(">232i", *normal) + enemy_masks() \
        + struct.pack(">362i", *hard)
    assert len(out) == 2736
    return out


def index_file():
    ri = [0] * 248
    ri[0:20] = [UP, DIGIT[2], DOWN, DIGIT[8], FIRE, SOFT1, DIGIT[5], FIRE, FIRE, SOFT1, SOFT2, DIGIT[5], DIGIT[0],
                RIGHT, DIGIT[6], LEFT, DIGIT[4], SOFT2, CLEAR, SOFT2]
    ri[35:40] = [0, 9, 16, 19, 99]          # image groups
    ri[40:44] = [3, 13, 0, 3]               # sound groups: counts, first sound
    ri[44:60] = [slot for _, slot, _ in SOUNDS]
    ri[60] = 2736                           # size of b0
    offset = 0
    for menu, record in MENUS:
        ri[130 + menu] = offset
        ri[61 + offset:61 + offset + len(record)] = record
        offset += len(record)
    for menu in (7, 8, 10, 11):
        ri[130 + menu] = ri[130 + 6]
    for k, item in enumerate(ITEMS):
        ri[144 + 4 * k:148 + 4 * k] = item
    offsets = [0, 0, 0, 0]
    position = 0
    for _, _, data in SOUNDS:
        offsets.append(position)
        position += len(data)
    offsets += [len(data) for _, _, data in SOUNDS]
    return bytes(t for t, _, _ in SOUNDS) + struct.pack(">248h", *ri) + struct.pack(">36i", *offsets)


def utf(text):
    data = text.encode("utf-8")
    return struct.pack(">H", len(data)) + data


def main():
    assert len(LABELS) == 74
    files = {
        "i": index_file(),
        "l": b"".join(utf(t) for t in LABELS),
        "p": bytes([1, 16]) + struct.pack(">15H", *RGB565),
        "s": b"".join(data for _, _, data in SOUNDS),
        "b0": segment(),
    }
    img = images()
    for group, (first, end) in enumerate([(0, 9), (9, 16), (16, 19), (19, 99)]):
        files["g%d" % group] = b"".join(image_bytes(px) for px in img[first:end])
    os.makedirs(OUT, exist_ok=True)
    for name, data in files.items():
        with open(os.path.join(OUT, name), "wb") as f:
            f.write(data)


if __name__ == "__main__":
    main()
