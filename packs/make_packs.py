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


def main():
    os.makedirs(OUT, exist_ok=True)
    # GameCanvas.loadSoftKeyImages cuts the soft key and key icons out of this 57x120 image
    with open(os.path.join(OUT, 'icon_softkey.png'), 'wb') as f:
        f.write(png(57, 120, (255, 255, 255, 255)))


if __name__ == '__main__':
    main()
