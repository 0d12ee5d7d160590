#!/usr/bin/env python3
"""Stand-in for the UWIS buoy (a device): a small UDP program that speaks the app's protocol
(written in PacketRouter's KDoc) on a loopback address.

It answers auth (the password given here), setup requests (the setups it holds, first loaded from
setups.json), setups sent by the app (kept, so a read-back returns them), dive-log requests (over the
asked range, from the positions it has streamed), start and end of dive, and request alarm; it
streams diver and buoy positions every second to the app's port.

    python3 stubs/buoy/buoy.py --host 127.0.0.1 --port 50000 --password secret
"""
import argparse, json, math, os, socket, struct, threading, time

UNDEF = -0x80000000
GPS_OFFSET = 18


def packet(ptype, payload=b""):
    body = struct.pack(">IIHBB", int(time.time()) & 0xFFFFFFFF, 0, len(payload), 0, ptype) + payload
    return struct.pack(">I", sum(body) & 0xFFFFFFFF) + body


def coord(v):
    return UNDEF if v is None else int(round(v * 1e7))


def text(s, n):
    return (s or "").encode("latin-1")[:n].ljust(n, b"\0")


def pack_setups(d):
    """Setup payloads as {type: [(id, bytes)]}, in the layouts of the app's codecs."""
    g = d["general"]
    gen = bytearray(68)
    for off, pos in ((0, g["main"]), (8, g["support1"]), (16, g["support2"])):
        struct.pack_into(">ii", gen, off, coord(pos and pos[0]), coord(pos and pos[1]))
    struct.pack_into(">H", gen, 24, int(round(g["water_temp_c"] * 100)))
    gen[26:42] = text(g["support1_serial"], 16)
    gen[42:58] = text(g["support2_serial"], 16)
    gen[61:64] = bytes([len(d["divers"]), len(d["static_marks"]), len(d["dynamic_marks"])])
    gen[65:68] = bytes([g["salinity_ppt"], g["system_options"], g["diver_max_speed"]])
    divers = []
    for v in d["divers"]:
        p = bytearray(73)
        p[6:26], p[26:46], p[46:62] = text(v["first"], 20), text(v["last"], 20), text(v["serial"], 16)
        p[62], p[64], p[66] = v["id"], v["buddy"], 1
        p[67:73] = text(v["alias"], 6)
        divers.append((v["id"], bytes(p)))

    def mark(m):
        return struct.pack(">BiiH", m["id"], coord(m["lon"]), coord(m["lat"]), int(round(m["depth_m"] * 100))) + text(m["alias"], 16)

    return {
        0x21: [(0, bytes(gen))],
        0x22: divers,
        0x23: [(m["id"], mark(m)) for m in d["static_marks"]],
        0x24: [(m["id"], mark(m) + struct.pack(">I", m["interval_ms"])) for m in d["dynamic_marks"]],
        0x25: [(a["id"], bytes([a["id"], a["priority"], 1 if a["ack"] else 0]) + text(a["alias"], 16) + text(a["description"], 32))
               for a in d["alarms"]],
    }


class Buoy:
    def __init__(self, args):
        self.args = args
        self.sock = socket.socket(socket.AF_INET, socket.SOCK_DGRAM)
        self.sock.bind((args.host, args.port))
        self.app = (args.host, args.app_port)  # until the app's packets show its address
        with open(args.data) as f:
            self.setups = pack_setups(json.load(f))
        self.records = []  # (device time, entry type, payload) of what it streamed
        self.lock = threading.Lock()
        self.log(144, b"")

    def log(self, entry, payload):
        with self.lock:
            self.records.append((int(time.time()) + GPS_OFFSET, entry, payload))

    def send(self, ptype, payload=b""):
        self.sock.sendto(packet(ptype, payload), self.app)

    def stream(self):
        g = self.setups[0x21][0][1]
        lon0, lat0 = (v / 1e7 for v in struct.unpack_from(">ii", g, 0))
        t0 = time.time()
        while True:
            t = time.time() - t0
            g = self.setups.get(0x21, [(0, g)])[0][1]  # the general setup it holds (kept while a new one is sent)
            buoys = [struct.unpack_from(">ii", g, off) for off in (0, 8, 16)]
            for i, (lon, lat) in enumerate(buoys):
                if lon != UNDEF:
                    self.send(0x11, struct.pack(">Bii", i, lon, lat))
            self.log(148, b"".join(struct.pack(">ii", *b) for b in buoys) + struct.pack(">HB", g[24] << 8 | g[25], 1))
            for n, (did, _) in enumerate(self.setups.get(0x22, [])):
                a = t / 60 + n * 2.1
                lon, lat = coord(lon0 + 0.0004 * math.cos(a)), coord(lat0 + 0.0003 * math.sin(a))
                depth = int(500 + 300 * n + 100 * math.sin(t / 30))
                self.send(0x10, struct.pack(">BiiHB", did, lon, lat, depth, 1))
                self.log(150, struct.pack(">BiiHHH", did, lon, lat, depth, g[24] << 8 | g[25], 0xFFFF))  # no pressure sensor
            for mid, p in self.setups.get(0x24, []):
                lon, lat = struct.unpack_from(">ii", p, 1)
                self.send(0x12, struct.pack(">Bii", mid, lon + int(300 * math.sin(t / 20)), lat))
            time.sleep(1)

    def handle(self, data, addr):
        if len(data) < 16 or struct.unpack_from(">I", data)[0] != sum(data[4:]) & 0xFFFFFFFF:
            print("dropped bad packet", flush=True)
            return
        ptype, payload = data[15], data[16:]
        self.app = (addr[0], self.args.app_port)
        print("rx type 0x%02X (%d bytes)" % (ptype, len(payload)), flush=True)
        if ptype == 0xE0:
            ok = payload[1:17].rstrip(b"\0").decode("latin-1") == self.args.password
            self.send(0xE1, bytes([1 if ok else 0, payload[0] if ok else 0]))
        elif ptype == 0x20:
            items = [(t, p) for t in sorted(self.setups) for _, p in self.setups[t]]
            for t, p in items:
                self.send(t, p)
            self.send(0x2F, struct.pack(">H", len(items)))
        elif ptype == 0x26:
            self.setups = {}
        elif 0x21 <= ptype <= 0x25:
            item_id = 0 if ptype == 0x21 else payload[62] if ptype == 0x22 else payload[0]
            kept = [i for i in self.setups.get(ptype, []) if i[0] != item_id]
            self.setups[ptype] = sorted(kept + [(item_id, bytes(payload))])
        elif ptype in (0x30, 0x31):
            self.log(156 if ptype == 0x30 else 157, b"\x01" if ptype == 0x30 else b"")
            if ptype == 0x30:
                for did, _ in self.setups.get(0x22, []):
                    self.log(158, bytes([did]))
            self.send(0x32, bytes([1 if ptype == 0x30 else 0]))
        elif ptype == 0x40:
            self.send(0x41, payload[:1] + b"\0" + payload[1:])
        elif ptype == 0x81:
            start, end, _ = struct.unpack_from(">IIH", payload)
            with self.lock:
                picked = [r for r in self.records if start <= r[0] <= end]
            self.send(0x82, struct.pack(">II", int(time.time()) + GPS_OFFSET, len(picked)))
            for ts, entry, p in picked:
                self.send(0x83, struct.pack(">IB", ts, entry) + p)
                time.sleep(0.001)
            self.send(0x84)

    def run(self):
        print("listening on %s:%d" % (self.args.host, self.args.port), flush=True)
        threading.Thread(target=self.stream, daemon=True).start()
        while True:
            self.handle(*self.sock.recvfrom(2048))


if __name__ == "__main__":
    ap = argparse.ArgumentParser(description=__doc__.splitlines()[0])
    ap.add_argument("--host", default="127.0.0.1")
    ap.add_argument("--port", type=int, default=50000)
    ap.add_argument("--password", required=True)
    ap.add_argument("--app-port", type=int, default=50001)
    ap.add_argument("--data", default=os.path.join(os.path.dirname(os.path.abspath(__file__)), "setups.json"))
    try:
        Buoy(ap.parse_args()).run()
    except KeyboardInterrupt:
        pass
