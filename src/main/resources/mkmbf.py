import os, struct, zlib
os.chdir(os.path.dirname(os.path.abspath(__file__)))
P = struct.pack

def png(name, w, h, c):
    ch = lambda t, d: P('>I', len(d)) + t + d + P('>I', zlib.crc32(t + d))
    open(name + '.png', 'wb').write(b'\x89PNG\r\n\x1a\n' + ch(b'IHDR', P('>IIBBBBB', w, h, 8, 2, 0, 0, 0))
        + ch(b'IDAT', zlib.compress((b'\0' + bytes(c) * w) * h, 9)) + ch(b'IEND', b''))

# sheet id: frame w, h, count (frames side by side in s<id>.png)
S = {109: (32, 32, 17), 110: (32, 32, 4), 111: (32, 32, 5), 112: (24, 32, 4), 113: (120, 96, 3),
     114: (120, 96, 3), 115: (120, 96, 1), 129: (24, 24, 18), 130: (16, 16, 16), 131: (16, 16, 5),
     132: (24, 24, 4), 133: (32, 32, 31), 134: (24, 32, 4), 135: (24, 8, 4), 136: (8, 8, 13),
     137: (16, 16, 7), 138: (200, 80, 1)}
for i in range(116, 129):
    S[i] = (32, 32, 16)
# animation id -> sheet it is drawn on (others: enemy sheets 116-128)
A = {i: 134 for i in range(93, 109)}
for s, ids in ((109, [2, 3, 4, 5]), (111, [0, 1, 22, 23, 24]), (133, range(6, 13)), (112, range(13, 18)),
               (110, range(18, 22)), (129, [67]), (132, range(68, 93)), (135, [103, 107])):
    for i in ids:
        A[i] = s
E = []
for i in range(109):
    w, h, n = S[A.get(i, 116)]
    k = {2: 5, 15: 4, 19: 3}.get(i, 2)
    E.append(bytes([k]) + b''.join(P('>bHbb', j, 450 if i in (40, 47, 93) else 150, -w // 2, -h) for j in range(k)))
for i in range(109, 139):
    w, h, n = S[i]
    png('s%d' % i, w * n, h, (i * 67 % 256, i * 151 % 256, i * 199 % 256))
    nm = b's%d' % i
    E.append(P('>H', len(nm)) + nm + bytes([n]) + b''.join(P('>Q', j * w << 48 | w << 16 | h) for j in range(n)))
o = 2 + 4 * len(E)
hd = P('>H', len(E))
for e in E:
    hd += P('>i', o)
    o += len(e)
open('b.mbf', 'wb').write(hd + b''.join(E))
png('ss', 240, 320, (20, 20, 60))
png('spbg', 240, 320, (40, 60, 90))
for s in 'sc sed seh spd spf sph spps ms'.split():
    open(s + '.wav', 'wb').write(b'RIFF' + P('<I4s4sIHHIIHH4sI', 836, b'WAVE', b'fmt ', 16, 1, 1, 8000, 8000, 1, 8, b'data', 800) + b'\x80' * 800)
