#!/usr/bin/env python3
"""Writes src/main/res/values/public.xml (and ids.xml) so that aapt gives each
resource that res/ defines the number it has in appnucleus/R.java.
Run from the project's root after adding resources."""
import os, re, sys
ROOT = 'src/main/res'
R = 'src/main/java/com/ralrador/android/appnucleus/R.java'
num, cls = {}, None
for line in open(R):
    m = re.search(r'class (\w+)', line)
    if m: cls = m.group(1)
    for m in re.finditer(r'int (\w+)\s*=\s*(0x[0-9a-fA-F]+)', line):
        num[(cls, m.group(1))] = m.group(2)
defined, ids = set(), set()
VALUE_TAGS = {'string', 'color', 'dimen', 'bool', 'style', 'attr', 'array', 'integer', 'drawable'}
for d in sorted(os.listdir(ROOT)):
    path = os.path.join(ROOT, d)
    typ = d.split('-')[0]
    for f in sorted(os.listdir(path)):
        text = open(os.path.join(path, f), encoding='utf-8', errors='replace').read()
        if typ == 'values':
            if f in ('public.xml', 'ids.xml'): continue
            for tag, name in re.findall(r'<(\w+(?:-\w+)?)\s+name="([\w.]+)"', text):
                t = {'string-array': 'array', 'integer-array': 'array', 'declare-styleable': None}.get(tag, tag)
                if t == 'item':
                    continue
                if t in VALUE_TAGS: defined.add((t, name.replace('.', '_') if t != 'style' else name))
            for name in re.findall(r'<attr\s+name="(\w+)"\s+format', text):
                defined.add(('attr', name))
        else:
            defined.add((typ, os.path.splitext(f.split('.9.')[0])[0]))
        if typ in ('layout', 'menu'):
            ids.update(re.findall(r'@\+id/(\w+)', text))
missing = sorted(k for k in defined if k not in num)
for k in missing: print('not in R (left unpinned):', k, file=sys.stderr)
idsin = sorted(i for i in ids if ('id', i) in num)
for i in sorted(ids - set(idsin)): print('id not in R (left unpinned):', i, file=sys.stderr)
with open(os.path.join(ROOT, 'values/ids.xml'), 'w') as o:
    o.write('<?xml version="1.0" encoding="utf-8"?>\n<resources>\n')
    for i in idsin: o.write('    <item type="id" name="%s"/>\n' % i)
    o.write('</resources>\n')
pins = sorted([k for k in defined if k in num] + [('id', i) for i in idsin], key=lambda k: num[k])
with open(os.path.join(ROOT, 'values/public.xml'), 'w') as o:
    o.write('<?xml version="1.0" encoding="utf-8"?>\n<!-- Written by .ci/pin-resources.py: the numbers of appnucleus/R.java. -->\n<resources>\n')
    for t, n in pins: o.write('    <public type="%s" name="%s" id="%s"/>\n' % (t, n, num[(t, n)]))
    o.write('</resources>\n')
