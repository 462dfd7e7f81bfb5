# <code>.txt: line i is string id i, "\n" for a line break. Writes <code>.dat for loadStrings, for each code in lang.txt.
import os, struct
d = os.path.dirname(os.path.abspath(__file__))
for c in open(d + '/lang.txt').read().split(','):
    s = [l.rstrip('\n').replace('\\n', '\n').encode() for l in open(d + '/' + c + '.txt', encoding='utf-8')]
    n = 4 * len(s)
    with open(d + '/' + c + '.dat', 'wb') as f:
        f.write(struct.pack('>ii', 0, n) + bytes(n + 4) + b''.join(struct.pack('>H', len(b)) + b for b in s))
