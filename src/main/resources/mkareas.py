import os, re, struct, sys
os.chdir(os.path.dirname(os.path.abspath(__file__)))
P = struct.pack
SHEET = (119, 126, 122, 116, 125)  # tile sheet by areaTypes (5:979), frames 0 ground, 1 hazard, 2 one-way, 3 pit
TYPES = (4, 4, 0, 0, 4, 1, 1, 4, 2, 2, 4, 3, 3, 3, 4)
# kind (H, first ground row, y of things)
FORM = {0: (10, 8, 256), 7: (10, 8, 256), 2: (10, 9, 176)}
FLY = 's3 p20,2'
# file, kind (M:32), width in tiles, things by column: s start, p pickup, w switch, c checkpoint, b boss spot,
# e path from,to,kind, g gate, u updraft, m message from,cols,type, h hazard, o pit, l one-way from,to,row
A = [('glvs', 7, 20, 'm0,3,200 s1 m4,2,201 m7,2,205 m10,2,208 m13,2,210 e17,17,0'),
     ('glvwf', 2, 40, FLY),
     ('glvf', 0, 32, 's1 p4,1 m3,2,202 c7 w10,20 g12,20 u14,120 e17,19,1 h21 o23 p25,4 e27,27,2 p30,11'),
     ('glvfb', 6, 14, 's2 b3 b7 b11'),
     ('glvwi', 2, 40, FLY),
     ('glvi', 0, 32, 's1 p4,2 m5,2,203 l7,9,6 c11 e13,15,3 h17 o19 p21,5 e23,25,4 p30,11'),
     ('glvib', 5, 14, 's2 l1,3,8 l10,12,8'),
     ('glvwg', 2, 40, FLY),
     ('glvg', 0, 32, 's1 p4,3 m5,1,204 c7 w9,22 g11,22 u13,122 e16,18,5 h20 o22 p24,6 e26,28,6 p30,11'),
     ('glvgb', 3, 14, 's2'),
     ('glvwe', 2, 40, FLY),
     ('glve', 0, 32, 's1 p4,7 m5,2,206 c8 e10,12,7 h14 o16 p18,8 e20,22,8 p30,11'),
     ('glveb', 4, 14, 's2'),
     ('glvec', 1, 14, 's2'),
     ('glvss', 0, 32, 's1 p4,9 m5,2,207 c8 w10,23 g12,23 u14,123 e16,18,9 h20 o22 e24,26,10 p30,10'),
     ('glvwc', 2, 600, 's3 ' + ' '.join('p%d,2' % (d * 60 + 30) for d in range(10)))]


def area(i, kind, W, desc):
    H, G, S = FORM.get(kind, (12, 10, 320))
    t = [255] * (W * H)
    k = [0] * (W * H)
    g, c = (1, 5) if kind == 2 else (0, 1)  # flying areas: a ground that hurts, so a run can end
    for r in range(G, H):
        t[r * W:r * W + W] = [g] * W
        k[r * W:r * W + W] = [c] * W
    if kind == 2:
        t[:W] = [0] * W
        k[:W] = [1] * W
    spr, paths, cells = [], [], []
    for c, a in re.findall(r'([a-z])([\d,]+)', desc):
        a = [int(v) for v in a.split(',')]
        x = a[0] * 32 + 16
        if c in 'spwcb':
            spr.append((x, S - {'p': 20, 'w': 16, 'c': 32}.get(c, 0), {'s': 0, 'c': 70, 'b': 71}.get(c, a[-1])))
        elif c == 'e':
            paths.append(([(x, S), (a[1] * 32 + 16, S)][:1 + (a[1] != a[0])], a[2]))
        elif c in 'gum':
            cells.append({'g': (x - 16, 0, 32, S), 'u': (x - 16, S - 192, 64, 192), 'm': (x - 16, 0, a[1] * 32, H * 32)}[c] + (a[-1],))
        elif c == 'l':
            for j in range(a[0], a[1] + 1):
                t[a[2] * W + j], k[a[2] * W + j] = 2, 2
        else:
            for r in range(G, H):
                t[r * W + a[0]], k[r * W + a[0]] = (1, 5) if c == 'h' else (3 if r == H - 1 else 255, 8)
    b = bytes(6) + P('>HHBBBBBBBHB', W, H, 32, 32, 4, 0, 0, 0, 1, SHEET[TYPES[i] if i < 15 else 4], 4)
    b += bytes([0, 0, 1, 0, 2, 0, 3, 0, 0]) + bytes(t) + bytes(k) + P('>BhhhhI', 1, 0, 0, W * 32, H * 32, 0xFF80B0E0)
    b += P('>B', len(spr)) + b''.join(P('>hhb', *s) for s in spr) + P('>B', len(paths))
    b += b''.join(P('>B', len(p)) + b''.join(P('>hh', *q) for q in p) + P('>b', n) for p, n in paths)
    return b + P('>B', len(cells)) + b''.join(P('>hhhhB', *c) for c in cells)


def check(name, kind, d):
    o = [0]

    def rd(f):
        v = struct.unpack_from('>' + f, d, o[0])
        o[0] += struct.calcsize(f)
        return v

    rd('6x')
    W, H, tw, th, tc, _, _, na, ns = rd('HHBBBBBBB')
    assert W and H >= 9 and W >= 8 and tw == th == 32 and na == 0, 'tile header'
    e = 0
    for s in range(ns):
        sid, a = rd('HB')
        assert 109 <= sid <= 138, 'sheet id'
        rd('%db' % (2 * a))
        e += a
        for j in range(rd('B')[0]):
            rd('%dx' % (3 * rd('B')[0]))
    assert e <= tc, 'tile count'
    assert all(v < e or v == 255 for v in rd('%dB' % (W * H))), 'tile index'
    k = rd('%dB' % (W * H))
    rd('%dx' % (12 * rd('B')[0]))
    s = [rd('hhb') for j in range(rd('B')[0])]
    p = [(rd('%dh' % (2 * rd('B')[0])), rd('b')[0]) for j in range(rd('B')[0])]
    c = [rd('hhhhB') for j in range(rd('B')[0])]
    assert o[0] == len(d), 'trailing bytes'
    ty = [v[2] for v in s]
    assert 0 in ty and all(v in (0, 70, 71) or 1 <= v <= 14 or 20 <= v <= 69 for v in ty), 'sprite types'
    assert all(q and 0 <= n <= 10 for q, n in p), 'paths'
    assert all(20 <= v[4] <= 69 or 120 <= v[4] <= 169 or 200 <= v[4] <= 217 for v in c), 'cell types'
    assert all(v[4] % 100 in ty for v in c if v[4] < 170), 'gate or updraft without its switch'
    assert len([v for v in ty if 3 <= v <= 10]) <= 4, 'more than 4 grid-slot pickups'
    x, y = s[ty.index(0)][:2]
    assert kind == 2 or k[y // 32 * W + x // 32] & 1, 'start not on ground'
    assert {0: any(10 <= v <= 14 for v in ty), 7: bool(p), 6: 71 in ty}.get(kind, True), 'no way to end'
    assert name != 'glvwc' or W >= 600 and {v[0] // 1920 for v in s if 1 <= v[2] <= 14} == set(range(10)), 'days'


for i, (n, kind, W, desc) in enumerate(A):
    f = n + '.area'
    if '--check' not in sys.argv:
        open(f, 'wb').write(area(i, kind, W, desc))
    try:
        check(n, kind, open(f, 'rb').read())
    except (AssertionError, struct.error) as x:
        sys.exit('%s: %s' % (f, x or 'short'))
