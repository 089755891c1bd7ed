#!/usr/bin/env python3
"""Stand-in for the second Android device (a real device can't be had here): an ADB daemon on
127.0.0.1 with a pairing port and a connect port, answering shell:/exec: streams from a small
device state loaded from a JSON data file. Python 3 stdlib only.

  python3 stubs/device/device.py --data stubs/device/device.json [--code 123456]

Prints (flushed) "pairing 127.0.0.1:<port> code <code>" and "connect 127.0.0.1:<port>", then one
line per state change: "paired <name>", "installed <package>", "device-owner <pkg/cls>",
"setting <namespace> <key> <value>".

Pairing is a plain stand-in for the real SPAKE2-inside-TLS exchange: the host sends one line
"PAIR <code> <modulus hex> <exponent hex> <device name>" and gets "OK" (the key is trusted for the
life of this process) or "FAIL". The connect port speaks the ADB wire protocol (CNXN, AUTH,
OPEN, OKAY, WRTE, CLSE); AUTH signatures are checked against the paired keys with plain RSA math.
"""
import argparse
import json
import queue
import re
import secrets
import shlex
import socketserver
import struct
import threading

CNXN, AUTH, OPEN, OKAY, WRTE, CLSE = (struct.unpack('<I', c)[0] for c in (b'CNXN', b'AUTH', b'OPEN', b'OKAY', b'WRTE', b'CLSE'))
SHA1_PREFIX = bytes.fromhex('3021300906052b0e03021a05000414')  # DER DigestInfo prefix for SHA-1
MAX = 1 << 20
BATTERY = ('Current Battery Service state:\n  AC powered: false\n  USB powered: false\n  Wireless powered: false\n'
           '  Max charging current: 0\n  Max charging voltage: 0\n  Charging counter: 0\n  status: 3\n  health: 2\n'
           '  present: true\n  level: {}\n  scale: 100\n  voltage: 4000\n  temperature: 250\n  technology: Li-ion\n')

lock = threading.Lock()
keys = set()  # (modulus, exponent) of paired hosts
state = {}
code = ''


def say(line):
    print(line, flush=True)


def verify(token, sig):
    """True when sig is a PKCS#1 v1.5 signature of the SHA-1 DigestInfo + token by a paired key."""
    s = int.from_bytes(sig, 'big')
    body = SHA1_PREFIX + token
    for n, e in list(keys):
        k = (n.bit_length() + 7) // 8
        want = b'\0\1' + b'\xff' * (k - 3 - len(body)) + b'\0' + body
        if len(sig) == k and s < n and pow(s, e, n).to_bytes(k, 'big') == want:
            return True
    return False


class Pairing(socketserver.StreamRequestHandler):
    def handle(self):
        parts = self.rfile.readline(65536).decode(errors='replace').strip().split(' ', 4)
        try:
            ok = len(parts) == 5 and parts[0] == 'PAIR' and parts[1] == code
            key = ok and (int(parts[2], 16), int(parts[3], 16))
        except ValueError:
            ok = False
        if ok:
            keys.add(key)
            say(f'paired {parts[4]}')
        self.wfile.write(b'OK\n' if ok else b'FAIL\n')


class Stream:
    def __init__(self, conn, local, remote):
        self.conn, self.local, self.remote = conn, local, remote
        self.inq, self.okay, self.closed = queue.Queue(), threading.Semaphore(0), False

    def read(self, n):
        """Up to n bytes from the host's WRTEs (fewer if the host closes the stream)."""
        buf = bytearray()
        while len(buf) < n:
            data = self.inq.get()
            if data is None:
                break
            buf += data
        return bytes(buf)

    def write(self, data):
        for i in range(0, len(data), self.conn.maxdata):
            if self.closed:
                return
            self.conn.send(WRTE, self.local, self.remote, data[i:i + self.conn.maxdata])
            self.okay.acquire()  # the host's OKAY (or a close) lets the next WRTE go

    def close(self):
        self.closed = True
        self.inq.put(None)
        self.okay.release()
        self.conn.streams.pop(self.local, None)


def command(line, s):
    """Output of one shell command, shaped like a device's."""
    try:
        a = shlex.split(line)
    except ValueError:
        a = line.split()
    n, st = len(a), state
    if not a:
        return ''
    if a[0] == 'getprop' and n > 1:
        return {'ro.build.version.sdk': str(st['sdk']), 'ro.product.model': st['model']}.get(a[1], '') + '\n'
    if a[:2] == ['dumpsys', 'account']:
        return f'Accounts: {len(st["accounts"])}\n' + ''.join(
            f'  Account {{name={x["name"]}, type={x["type"]}}}\n' for x in st['accounts'])
    if a[:2] == ['dumpsys', 'battery']:
        return BATTERY.format(st['battery'])
    if a[:2] == ['dpm', 'list-owners']:
        return f'User 0: admin={st["owner"]},DeviceOwner\n' if st['owner'] else 'no owners\n'
    if a[:3] == ['pm', 'list', 'packages']:
        return ''.join(f'package:{p}\n' for p in list(st['packages']))
    if a[:3] == ['cmd', 'package', 'install'] and '-S' in a:
        size = int(a[a.index('-S') + 1])
        data = s.read(size)
        m = re.search(rb'^package=([\w.]+)', data, re.M)
        if len(data) < size or not m:
            return 'Failure [INSTALL_FAILED_INVALID_APK: no package name in the APK]\n'
        pkg = m.group(1).decode()
        with lock:
            if pkg not in st['packages']:
                st['packages'].append(pkg)
            say(f'installed {pkg}')
        return 'Success\n'
    if a[:2] == ['dpm', 'set-device-owner'] and n > 2:
        pkg, _, cls = a[-1].partition('/')
        comp = f'{pkg}/{pkg + cls if cls.startswith(".") else cls}'
        with lock:
            if not pkg or not cls:
                return f'Error: Bad admin: {a[-1]}\n'
            if pkg not in st['packages']:
                return f'Error: Unknown admin: ComponentInfo{{{comp}}}\n'
            if st['owner']:
                return 'java.lang.IllegalStateException: Trying to set the device owner, but device owner is already set.\n'
            if st['accounts']:
                return ('java.lang.IllegalStateException: Not allowed to set the device owner because there are'
                        ' already some accounts on the device\n')
            st['owner'] = comp
            say(f'device-owner {comp}')
        return f'Success: Device owner set to package ComponentInfo{{{comp}}}\nActive admin set to component {{{comp}}}\n'
    if a[:2] == ['settings', 'put'] and n > 4:
        with lock:
            st.setdefault('settings', {}).setdefault(a[2], {})[a[3]] = a[4]
            say(f'setting {a[2]} {a[3]} {a[4]}')
        return ''
    if a[:2] == ['pm', 'grant'] and n > 3:
        if a[2] in st['packages']:
            return ''
        return f"Exception occurred while executing 'grant':\njava.lang.IllegalArgumentException: Unknown package: {a[2]}\n"
    return f'/system/bin/sh: {a[0]}: inaccessible or not found\n'


def run(s, cmd):
    try:
        try:
            out = command(cmd, s)
        except Exception as e:  # a malformed command answers with an error, as a device's tools do
            out = f'Error: {e}\n'
        s.write(out.encode())
        if not s.closed:
            s.conn.send(CLSE, s.local, s.remote)
            s.close()
    except OSError:
        pass


class Adb(socketserver.BaseRequestHandler):
    def send(self, cmd, a0, a1, data=b''):
        header = struct.pack('<6I', cmd, a0, a1, len(data), sum(data) & 0xffffffff, cmd ^ 0xffffffff)
        with self.wlock:
            self.request.sendall(header + data)

    def recv(self):
        header = self.rfile.read(24)
        if len(header) < 24:
            raise ConnectionError('closed')
        cmd, a0, a1, length = struct.unpack('<4I', header[:16])
        data = self.rfile.read(length)
        if len(data) < length:
            raise ConnectionError('closed')
        return cmd, a0, a1, data

    def handle(self):
        self.wlock, self.streams, self.maxdata, next_id = threading.Lock(), {}, 4096, 1
        self.rfile = self.request.makefile('rb')
        token, authed = secrets.token_bytes(20), False
        try:
            while True:
                cmd, a0, a1, data = self.recv()
                if cmd == CNXN and not authed:
                    self.maxdata = max(256, min(a1, MAX))
                    token = secrets.token_bytes(20)
                    self.send(AUTH, 1, 0, token)
                elif cmd == AUTH and a0 == 2 and not authed:
                    if verify(token, data):
                        authed = True
                        self.send(CNXN, 0x01000001, MAX, f'device::ro.product.model={state["model"]};'.encode())
                    else:  # refused: ask again with a new token
                        token = secrets.token_bytes(20)
                        self.send(AUTH, 1, 0, token)
                elif not authed:
                    continue
                elif cmd == OPEN:
                    kind, _, line = data.rstrip(b'\0').decode(errors='replace').partition(':')
                    if kind not in ('shell', 'exec'):
                        self.send(CLSE, 0, a0)
                        continue
                    s = Stream(self, next_id, a0)
                    next_id += 1
                    self.streams[s.local] = s
                    self.send(OKAY, s.local, a0)
                    threading.Thread(target=run, args=(s, line), daemon=True).start()
                elif (s := self.streams.get(a1)) is None:
                    continue
                elif cmd == WRTE:
                    s.inq.put(data)
                    self.send(OKAY, a1, a0)
                elif cmd == OKAY:
                    s.okay.release()
                elif cmd == CLSE:
                    s.close()
        except OSError:
            pass
        finally:
            for s in list(self.streams.values()):
                s.close()


class Server(socketserver.ThreadingTCPServer):
    daemon_threads = True


def main():
    global code
    p = argparse.ArgumentParser(description='Stand-in for the second Android device (ADB daemon on 127.0.0.1).')
    p.add_argument('--data', required=True, help='JSON device state')
    p.add_argument('--code', default=f'{secrets.randbelow(10 ** 6):06d}', help='6-digit pairing code')
    args = p.parse_args()
    code = args.code
    with open(args.data, encoding='utf-8') as f:
        state.update(json.load(f))
    pairing, connect = Server(('127.0.0.1', 0), Pairing), Server(('127.0.0.1', 0), Adb)
    say(f'pairing 127.0.0.1:{pairing.server_address[1]} code {code}')
    say(f'connect 127.0.0.1:{connect.server_address[1]}')
    threading.Thread(target=pairing.serve_forever, daemon=True).start()
    try:
        connect.serve_forever()
    except KeyboardInterrupt:
        pass


if __name__ == '__main__':
    main()
