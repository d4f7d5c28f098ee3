#!/usr/bin/env python3
"""Writes ./db, the state table GameUtil and Main.findItem read (table 0, one row per state).

Layout (Main.loadDatabase): 3 ignored bytes, s8 table count, then per table s8 width,
width x s8 value size, u16 rows, rows x width big-endian values.
Columns: 0 timer ms (0 = none)   1 state after the timer   2/3 left/right soft-key label
(getSecondaryString index, -1 = none)   4 menu (1 main, 2 pause, 3 Main's list)
5 has a text box   6 repaint everything every frame   7 GameUtil paints the box over the hook
8 a game is in progress (auto-pause on resume)   9 box 0..6   10 text (0 = getStatusText,
k = string 43+k-1).
Labels: 0 Select 1 Back 8 Resume 10 Continue 11 Yes 12 No 13 Start 14 Retry 15 OK 16 Delete
17 Menu 18 Pause 19 Next 20 Skip.
"""
import os, struct

SIZES = [2, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1]
N = -1
ROWS = {  # state: (timer, next, L, R, menu, box, full, gpaint, play, boxIndex, text)
    0:  (0, 0, N, N, 0, 0, 0, 0, 0, 0, 0),        # exit
    1:  (1000, 2, N, N, 0, 0, 1, 0, 0, 0, 0),     # title appears (blinds)
    2:  (0, 0, 0, N, 1, 0, 0, 0, 0, 0, 0),        # main menu
    3:  (300, 16, N, N, 0, 0, 0, 0, 0, 0, 0),     # new game
    4:  (0, 0, 13, 17, 0, 1, 0, 0, 0, 6, 8),      # level intro, "Get ready!"
    5:  (1, 6, N, N, 0, 0, 0, 0, 0, 0, 0),        # level loading
    6:  (600, 7, N, N, 0, 0, 0, 0, 1, 0, 0),      # caption opens
    7:  (2500, 8, 20, N, 0, 0, 0, 0, 1, 0, 0),    # goal caption
    8:  (600, 13, N, N, 0, 0, 0, 0, 1, 0, 0),     # caption closes
    9:  (1000, 38, N, N, 0, 0, 1, 0, 0, 0, 0),    # high scores appear
    10: (600, 11, N, N, 0, 0, 1, 0, 0, 0, 0),     # pause appears
    11: (0, 0, 0, 8, 2, 0, 0, 0, 0, 0, 0),        # pause menu
    12: (0, 0, 15, 1, 0, 1, 0, 0, 0, 2, 0),       # help page 2 (text 48)
    13: (0, 0, 18, N, 0, 0, 0, 0, 1, 0, 0),       # play
    14: (0, 0, N, N, 0, 0, 0, 0, 0, 0, 0),        # boot
    15: (0, 0, 14, 17, 0, 0, 0, 0, 0, 0, 0),      # life lost
    16: (0, 0, 20, N, 0, 1, 0, 0, 0, 3, 0),       # opening crawl (text 46)
    17: (1200, 29, N, N, 0, 0, 1, 0, 0, 0, 0),    # level complete appears
    18: (0, 0, 10, N, 0, 0, 0, 0, 0, 0, 0),       # game over caption
    19: (1000, 23, N, N, 0, 0, 1, 0, 0, 0, 0),    # name entry appears
    20: (0, 0, 10, N, 0, 0, 0, 0, 0, 0, 0),       # final results
    21: (0, 0, 15, N, 0, 0, 0, 0, 0, 0, 0),       # score table
    22: (0, 0, 11, 12, 0, 1, 0, 1, 0, 0, 0),      # "Enable sound?" (text 43)
    23: (0, 0, 15, 16, 0, 0, 1, 0, 0, 0, 0),      # name entry
    24: (0, 0, N, 1, 0, 1, 0, 0, 0, 1, 0),        # about (text 44 / 45)
    25: (0, 0, 0, 1, 3, 0, 0, 0, 0, 0, 0),        # options
    26: (0, 0, 13, 1, 3, 0, 0, 0, 0, 0, 0),       # level select
    28: (1, 22, N, N, 0, 0, 0, 0, 0, 0, 0),       # loading finished
    29: (0, 0, 10, N, 0, 1, 0, 0, 0, 4, 0),       # debrief (text 65+level)
    30: (1200, 4, N, N, 0, 0, 1, 0, 0, 0, 0),     # level intro appears
    31: (3500, 15, N, N, 0, 0, 0, 0, 0, 0, 0),    # failed
    32: (2500, 17, N, N, 0, 0, 0, 0, 0, 0, 0),    # won (level 6: 41)
    33: (3500, 18, N, N, 0, 0, 0, 0, 0, 0, 0),    # game over
    34: (0, 0, 15, N, 0, 0, 0, 0, 0, 0, 0),       # score table, new row
    35: (0, 0, 10, N, 0, 1, 0, 0, 0, 5, 7),       # game complete (text 49)
    36: (2000, 13, N, N, 0, 1, 0, 1, 1, 0, 9),    # checkpoint (text 51)
    37: (0, 0, 0, 1, 3, 0, 0, 0, 0, 0, 0),        # options from pause
    38: (0, 0, N, 1, 0, 0, 0, 0, 0, 0, 0),        # high scores
    39: (1000, 13, N, N, 0, 1, 0, 1, 0, 0, 8),    # resume: "Get ready!" (text 50)
    41: (3000, 17, N, N, 0, 0, 0, 0, 0, 0, 0),    # level-6 outro
    47: (0, 0, 19, 1, 0, 1, 0, 0, 0, 1, 0),       # help (text 47)
}
EMPTY = (0, 0, N, N, 0, 0, 0, 0, 0, 0, 0)

out = bytearray(b'DB1') + struct.pack('>bb', 1, len(SIZES)) + bytes(SIZES)
count = max(ROWS) + 1
out += struct.pack('>H', count)
for s in range(count):
    for size, v in zip(SIZES, ROWS.get(s, EMPTY)):
        out += v.to_bytes(size, 'big', signed=True)
with open(os.path.join(os.path.dirname(os.path.abspath(__file__)), 'db'), 'wb') as f:
    f.write(out)
