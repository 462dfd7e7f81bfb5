# en.txt: line i is string id i, "\n" for a line break. Writes en.dat for loadStrings.
import os, struct
d = os.path.dirname(os.path.abspath(__file__))
s = [l.rstrip('\n').replace('\\n', '\n').encode() for l in open(d + '/en.txt')]
n = 4 * len(s)
with open(d + '/en.dat', 'wb') as f:
    f.write(struct.pack('>ii', 0, n) + bytes(n + 4) + b''.join(struct.pack('>H', len(b)) + b for b in s))
