#!/usr/bin/env python3
"""Stand-in for the app's backend, written from the app's requests (DataHandler, ProfileActivity,
TestimActivity, the endless lists and the testimonial cards). Python 3 standard library only.

    python3 stubs/backend/server.py [--port 18089] [--state DIR]

Serves http://127.0.0.1:PORT/mobilapp/ (the app's serverUrl). Seed data: stubs/backend/data/*.json.
Run-time state (sessions, users, favourites, sent 'mails') lives in --state (default
target/backend-state under the project root); it is reseeded from data/ at every start.

Test control (outside /mobilapp/): POST /_control with JSON {"version": N}, {"down": true|false},
{"reset": true}; GET /_control shows the current values. One log line per request on stderr.
"""
import argparse
import calendar
import hashlib
import json
import os
import re
import secrets
import string
import struct
import sys
import threading
import time
import unicodedata
import zlib
from http.cookies import SimpleCookie
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

HERE = os.path.dirname(os.path.abspath(__file__))
DATA_DIR = os.path.join(HERE, "data")
ROOT = os.path.dirname(os.path.dirname(HERE))
PAGE_SIZE = 20          # testimonials per beszik2.php answer
CATEGORIES = (1, 2)     # fokat: 1 partner (szerető), 2 massage (masszázs)
STATE_FILES = ("users.json", "sessions.json", "favs.json", "mail.txt")
PIC_RE = re.compile(r"pics/([A-Za-z0-9_-]+)\.png")
EMAIL_RE = re.compile(r"^[^@\s]+@[^@\s]+\.[A-Za-z]{2,}$")
USERNAME_RE = re.compile(r"^[0-9A-Za-z_.\-áéíóöőúüűÁÉÍÓÖŐÚÜŰ]{3,30}$")
TEXT_FIELDS = ("lead", "action", "masszazs", "levezetes", "egyeztetes", "megkozelites", "helyszin",
               "lany", "elszamolas", "osszkep", "problemak", "reagalas", "megjegyzes")


class BadRequest(Exception):
    pass


def fold(text):
    """Lower case without accents, for substring searches ("Anikó" ~ "aniko")."""
    text = unicodedata.normalize("NFD", str(text))
    return "".join(c for c in text if not unicodedata.combining(c)).lower().strip()


def phone_digits(text):
    digits = re.sub(r"\D", "", str(text))
    return "06" + digits[2:] if digits.startswith("36") else digits


def png(name, width=120, height=160):
    """A solid-colour PNG whose colour follows from the picture's name."""
    h = hashlib.md5(name.encode()).digest()
    rgb = bytes(60 + b % 170 for b in h[:3])
    raw = b"".join(b"\x00" + rgb * width for _ in range(height))

    def chunk(kind, body):
        return (struct.pack(">I", len(body)) + kind + body
                + struct.pack(">I", zlib.crc32(kind + body) & 0xFFFFFFFF))
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", width, height, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(raw, 9)) + chunk(b"IEND", b""))


def int_param(params, key, default=None):
    value = params.get(key, "")
    if value in ("", None):
        return default
    try:
        return int(str(value).strip())
    except ValueError:
        raise BadRequest("%s must be a whole number" % key)


class Backend:
    """Seed data (read-only) plus the run-time state, guarded by one lock."""

    def __init__(self, state_dir, port):
        self.state_dir = state_dir
        self.base = "http://127.0.0.1:%d/mobilapp/" % port
        self.lock = threading.RLock()
        self.load_data()
        self.reset()

    # ---- seed data -------------------------------------------------------------------------
    def read(self, name):
        with open(os.path.join(DATA_DIR, name), encoding="utf-8") as f:
            return json.load(f)

    def load_data(self):
        self.site = self.read("site.json")
        adv = self.read("advertisers.json")
        self.advertisers = adv["advertisers"]
        self.adv_by_id = {a["id"]: a for a in self.advertisers}
        self.coworkers = adv["coworkers"]
        self.cow_by_pid = {c["pid"]: c for c in self.coworkers}
        prof = self.read("profiles.json")
        self.profiles, self.coprofiles = prof["profiles"], prof["coprofiles"]
        self.countries = self.read("geo.json")["countries"]
        self.county_country, self.county_name, self.city_name = {}, {}, {}
        for cid, country in self.countries.items():
            for kid, county in country["counties"].items():
                self.county_country[int(kid)] = int(cid)
                self.county_name[int(kid)] = county["name"]
                for tid, name in county["cities"].items():
                    self.city_name[int(tid)] = name
        self.testims = sorted(self.read("testimonials.json"),
                              key=lambda t: (self.stamp(t), t["id"]), reverse=True)
        self.testim_by_id = {t["id"]: t for t in self.testims}
        self.pics = set()
        for name in os.listdir(DATA_DIR):
            if name.endswith(".json"):
                with open(os.path.join(DATA_DIR, name), encoding="utf-8") as f:
                    self.pics.update(PIC_RE.findall(f.read()))
        self.check_data()

    def check_data(self):
        problems = []
        for a in self.advertisers:
            if a["has_portrait"] != bool(a["pic"]):
                problems.append("advertiser %s: has_portrait and pic disagree" % a["id"])
            country, county, city = a["address"]
            if self.county_country.get(county) != country or city not in self.city_name:
                problems.append("advertiser %s: address not in geo.json" % a["id"])
            for pid in a["pid"]:
                if pid and int(pid) not in self.cow_by_pid:
                    problems.append("advertiser %s: unknown pid %s" % (a["id"], pid))
        for fokat in CATEGORIES:
            stamps = [self.stamp(t) for t in self.testims if t["fokat"] == fokat]
            if len(stamps) != len(set(stamps)):
                problems.append("testimonials of fokat %d share an activation time" % fokat)
        for t in self.testims:
            if t["level_1_id"] not in self.county_name or t["level_2_id"] not in self.city_name:
                problems.append("testimonial %s: location not in geo.json" % t["id"])
        if problems:
            sys.exit("bad seed data:\n  " + "\n  ".join(problems))

    @staticmethod
    def stamp(t):
        return calendar.timegm(time.strptime(t["date"], "%Y-%m-%d %H:%M:%S"))

    def url(self, path):
        return path if not path or path.startswith("http") else self.base + path

    # ---- run-time state --------------------------------------------------------------------
    def reset(self):
        """Reseed the state folder from data/ and forget test switches."""
        with self.lock:
            os.makedirs(self.state_dir, exist_ok=True)
            for name in STATE_FILES:
                path = os.path.join(self.state_dir, name)
                if os.path.exists(path):
                    os.remove(path)
            self.users = self.read("users.json")
            self.sessions = {}
            self.favs = {uid: list(ids) for uid, ids in self.read("favs.json").items()}
            for name in ("users", "sessions", "favs"):
                self.save(name)
            open(os.path.join(self.state_dir, "mail.txt"), "w").close()
            self.version = self.site["version"]
            self.down = False

    def save(self, name):
        path = os.path.join(self.state_dir, name + ".json")
        with open(path + ".tmp", "w", encoding="utf-8") as f:
            json.dump(getattr(self, name), f, ensure_ascii=False, indent=1)
        os.replace(path + ".tmp", path)

    def user_for(self, sid):
        with self.lock:
            uid = self.sessions.get(sid or "", {}).get("uid")
            return next((u for u in self.users if u["uid"] == uid), None) if uid else None

    # ---- POST endpoints (JSON body -> JSON) ------------------------------------------------
    def login(self, body, user):
        answer = {"status": "error", "alert_message": "", "session_id": "", "uid": "", "becenev": ""}
        name, password = str(body.get("username", "")).strip(), str(body.get("password", ""))
        if not name or not password:
            answer["alert_message"] = "Kérjük, adja meg a felhasználónevet és a jelszót!"
            return answer
        with self.lock:
            found = next((u for u in self.users if u["username"].lower() == name.lower()), None)
            if not found or found["password"] != password:
                answer["alert_message"] = "Hibás felhasználónév vagy jelszó!"
                return answer
            sid = secrets.token_hex(13)
            self.sessions[sid] = {"uid": found["uid"], "created": int(time.time())}
            self.save("sessions")
        answer.update(status="ok", session_id=sid, uid=found["uid"], becenev=found["becenev"])
        return answer

    def register(self, body, user):
        name, email = str(body.get("username", "")).strip(), str(body.get("email", "")).strip()
        answer = {"status": "error", "alert_message": "", "session_id": ""}
        with self.lock:
            if not name:
                answer["alert_message"] = "Kérjük, adja meg a felhasználónevet!"
            elif not USERNAME_RE.match(name):
                answer["alert_message"] = "A felhasználónév 3-30 betű, szám, pont, kötőjel vagy aláhúzás lehet!"
            elif any(u["username"].lower() == name.lower() for u in self.users):
                answer["alert_message"] = "Ez a felhasználónév már foglalt!"
            elif not email:
                answer["alert_message"] = "Kérjük, adja meg az e-mail címét!"
            elif not EMAIL_RE.match(email):
                answer["alert_message"] = "Hibás e-mail cím!"
            elif any(u["email"].lower() == email.lower() for u in self.users):
                answer["alert_message"] = "Ezzel az e-mail címmel már regisztráltak!"
            else:
                password = "".join(secrets.choice(string.ascii_letters + string.digits) for _ in range(8))
                uid = str(max(int(u["uid"]) for u in self.users) + 1)
                self.users.append({"uid": uid, "username": name, "password": password, "becenev": name,
                                   "email": email, "rank": 0, "chat": False})
                self.save("users")
                with open(os.path.join(self.state_dir, "mail.txt"), "a", encoding="utf-8") as f:
                    f.write("%s %s %s\n" % (email, name, password))
                answer.update(status="ok", alert_message="Sikeres regisztráció! A jelszavát elküldtük "
                              "a(z) %s címre." % email)
        return answer

    def logout(self, body, user):
        with self.lock:
            sid = str(body.get("session_id", ""))
            if self.sessions.pop(sid, None):
                self.save("sessions")
                return {"status": "ok", "alert_message": ""}
        return {"status": "ok", "alert_message": "Nem volt bejelentkezve."}

    def advlist(self, body, user):
        return {"advertisers": [self.adv_json(a) for a in self.advertisers],
                "coworkers": [dict(c, purl=self.url(c["purl"])) for c in self.coworkers],
                "country": [self.country_tree(service) for service in (0, 1, 2)],
                "contacts": self.site["contacts"], "version": self.version}

    def adv_json(self, a):
        return dict(a, url=self.url(a["url"]), pic=self.url(a["pic"]), pid=[str(p) for p in a["pid"]])

    def country_tree(self, service):
        """Index 0: every advertiser, 1: partners, 2: massage. Cities read 'Name (count)'."""
        counts = {}
        for a in self.advertisers:
            if service in (0, a["service"]):
                key = tuple(a["address"])
                counts[key] = counts.get(key, 0) + 1
        tree = {}
        for (country, county, city), n in sorted(counts.items()):
            c = tree.setdefault(str(country), {"name": self.countries[str(country)]["name"], "county": {}})
            k = c["county"].setdefault(str(county), {"name": self.county_name[county], "city": {}})
            k["city"][str(city)] = "%s (%d)" % (self.city_name[city], n)
        return tree

    def advprofile(self, body, user):
        for key, table in (("profileid", self.profiles), ("coprofileid", self.coprofiles)):
            if key in body:
                prof = table.get(str(body[key]).strip())
                if prof is None:
                    break
                return {"status": "ok", "html": prof["html"], "images": [self.url(i) for i in prof["images"]]}
        return {"status": "error", "alert_message": "Nincs ilyen profil."}

    def fav_guard(self, user):
        if user is None:
            return {"status": "error", "alert_message": "A kedvencekhez be kell jelentkezni!"}
        return None

    def fav_ids(self, body):
        ids = body.get("ids")
        if not isinstance(ids, list) or not all(type(i) is int or str(i).isdigit() for i in ids):
            raise BadRequest("ids must be a list of advertiser ids")
        return [int(i) for i in ids]

    def addfav(self, body, user):
        refusal = self.fav_guard(user)
        if refusal:
            return refusal
        ids = []
        for i in self.fav_ids(body):
            if i in self.adv_by_id and i not in ids:
                ids.append(i)
        with self.lock:
            self.favs[user["uid"]] = ids
            self.save("favs")
        return {"status": "ok", "alert_message": "", "ids": ids}

    def delfav(self, body, user):
        refusal = self.fav_guard(user)
        if refusal:
            return refusal
        drop = set(self.fav_ids(body))
        with self.lock:
            ids = [i for i in self.favs.get(user["uid"], []) if i not in drop]
            self.favs[user["uid"]] = ids
            self.save("favs")
        return {"status": "ok", "alert_message": "", "ids": ids}

    def listfav(self, body, user):
        refusal = self.fav_guard(user)
        if refusal:
            return refusal
        with self.lock:
            return {"status": "ok", "alert_message": "", "ids": list(self.favs.get(user["uid"], []))}

    # ---- testimonials ----------------------------------------------------------------------
    def category(self, params):
        fokat = int_param(params, "fokat")
        if fokat not in CATEGORIES:
            raise BadRequest("fokat must be 1 or 2")
        return fokat

    def locations(self, params, user):
        fokat = self.category(params)
        tree = {}
        for t in self.testims:
            if t["fokat"] != fokat:
                continue
            cid = str(self.county_country[t["level_1_id"]])
            country = tree.setdefault(cid, {"name": self.countries[cid]["name"], "level_1": {}})
            l1 = country["level_1"].setdefault(str(t["level_1_id"]), {
                "name": self.county_name[t["level_1_id"]], "level_2": {}})
            l1["level_2"][str(t["level_2_id"])] = {"name": self.city_name[t["level_2_id"]]}
        tree.setdefault("1", {"name": self.countries["1"]["name"], "level_1": {}})
        return {"country": tree}

    def testim_list(self, params, user):
        if params.get("a") == "locations":
            return self.locations(params, user)
        fokat = self.category(params)
        before = int_param(params, "before", 0)
        sorrend = int_param(params, "sorrend", 0)
        level1, level2 = int_param(params, "level_1_id", 0), int_param(params, "level_2_id", 0)
        title, reviewer = fold(params.get("title", "")), fold(params.get("reviewer", ""))
        phone = phone_digits(params.get("htelefon", ""))
        rank = user["rank"] if user else 0
        page = {}
        for t in self.testims:     # newest first
            if len(page) >= PAGE_SIZE:
                break
            if (t["fokat"] != fokat or (before and self.stamp(t) >= before)
                    or (sorrend and t["sorrend"] != sorrend)
                    or (level1 and t["level_1_id"] != level1) or (level2 and t["level_2_id"] != level2)
                    or (title and title not in fold(t["title"]))
                    or (reviewer and reviewer not in fold(t["reviewer"]))
                    or (phone and phone not in phone_digits(t["htelefon"]))):
                continue
            page[str(self.stamp(t))] = self.testim_json(t, rank, full=False)
        return page

    def testim_json(self, t, rank, full):
        low = t["rang"] if rank < t["rang"] else 0
        stamp = self.stamp(t)
        out = {"id": str(t["id"]), "sorrend": str(t["sorrend"]), "sorrendtext": t["sorrendtext"],
               "egy_evnel_regebbi_is": t["egy_evnel_regebbi_is"], "htelefon": t["htelefon"],
               "hird_id": t["hird_id"], "level_1_name": self.county_name[t["level_1_id"]],
               "level_2_name": self.city_name[t["level_2_id"]], "besz_tipus": str(t["fokat"]),
               "lead": "" if low else t["lead"], "ellenorzott": t["ellenorzott"], "alapido": t["alapido"],
               "pic": t["pic"], "date": t["date"], "datumf": time.strftime("%Y. %m. %d.", time.gmtime(stamp)),
               "t_datum_aktivalas": str(stamp), "title": t["title"], "reviewer": t["reviewer"],
               "lowrang": low}
        if full:
            out.update({k: ("" if low else t[k]) for k in TEXT_FIELDS})
            out.update(besz_id=str(t["id"]), o_lang=t["o_lang"], rang=str(t["rang"]), lowrang=str(low),
                       cimke_pozitiv=False if low else t["cimke_pozitiv"],
                       cimke_negativ=False if low else t["cimke_negativ"])
            if low:
                out["rangwarning"] = ("A beszámoló elolvasásához legalább %d. rang szükséges." % low)
        return out

    def testim_detail(self, params, user):
        bid = int_param(params, "bid", 0)
        t = self.testim_by_id.get(bid)
        if t is None:
            return 404, {"status": "error", "alert_message": "Nincs ilyen beszámoló."}
        return 200, {str(bid): self.testim_json(t, user["rank"] if user else 0, full=True)}

    # ---- HTML pages ------------------------------------------------------------------------
    def full_profile(self, params, user):
        head = ('<!DOCTYPE html><html><head><meta charset="utf-8"><title>%s</title><style>body{font-family:'
                'sans-serif;margin:8px}img{width:120px;margin:3px}td{padding:2px 8px}</style></head><body>')
        who = '<p class="session">Bejelentkezve: %s</p>' % user["becenev"] if user else ""
        try:
            pid, cpid = int_param(params, "profileid"), int_param(params, "coprofileid")
        except BadRequest:
            pid = cpid = None
        if pid in self.adv_by_id:
            a, prof = self.adv_by_id[pid], self.profiles[str(pid)]
            country, county, city = a["address"]
            rows = [("Szolgáltatás", "partner" if a["service"] == 1 else "masszázs"), ("Telefon", a["phone"]),
                    ("Kor", a["age"]), ("Magasság", "%d cm" % a["height"]), ("Súly", "%d kg" % a["weight"]),
                    ("Cím", "%s, %s, %s" % (self.countries[str(country)]["name"], self.county_name[county],
                                            self.city_name[city])),
                    ("Elérhető", "%d-%d óra" % tuple(a["available"])),
                    ("Online bejelentkezés", "igen" if a["online_appointment"] else "nem")]
            for p in a["pid"]:
                c = self.cow_by_pid[int(p)]
                rows.append(("Közös profil", '<a href="%s">%s</a>' % (self.url(c["purl"]), c["pname"])))
            body = "<h1>%s</h1><table>%s</table>" % (a["name"], "".join(
                "<tr><td>%s</td><td>%s</td></tr>" % r for r in rows))
            return 200, head % a["name"] + who + body + prof["html"] + self.gallery(prof) + "</body></html>"
        if cpid in self.cow_by_pid:
            c, prof = self.cow_by_pid[cpid], self.coprofiles[str(cpid)]
            members = [a for a in self.advertisers if str(cpid) in a["pid"]]
            links = "".join('<li><a href="%s">%s</a></li>' % (self.url(a["url"]), a["name"]) for a in members)
            return 200, (head % c["pname"] + who + "<h1>%s</h1><ul>%s</ul>" % (c["pname"], links)
                         + prof["html"] + self.gallery(prof) + "</body></html>")
        return 404, head % "Nincs ilyen profil" + "<h1>Nincs ilyen profil</h1></body></html>"

    def gallery(self, prof):
        return '<div class="gallery">%s</div>' % "".join(
            '<img src="%s" alt="">' % self.url(i) for i in prof["images"])

    def update_page(self):
        return self.site["update_page"].replace("%VERSION", str(self.version))


class Handler(BaseHTTPRequestHandler):
    server_version = "BackendStandIn/1.0"
    backend = None          # set in main()
    POSTS = {"login.php": "login", "register.php": "register", "logout.php": "logout",
             "advlist_uj_6.php": "advlist", "advprofile.php": "advprofile", "addfav.php": "addfav",
             "delfav.php": "delfav", "listfav.php": "listfav"}
    REFUSAL_KEYS = {"/mobilapp/login.php": ("session_id", "uid", "becenev"),
                    "/mobilapp/register.php": ("session_id",)}

    def log_request(self, code="-", size="-"):
        pass                # one line per request is written in handle_any instead

    def do_GET(self):
        self.handle_any()

    def do_POST(self):
        self.handle_any()

    def handle_any(self):
        started = time.time()
        self.note = ""
        try:
            code, ctype, payload = self.route()
        except BadRequest as e:
            code, ctype, payload = 400, "json", {"status": "error", "alert_message": "Hibás kérés: %s" % e}
            payload.update(dict.fromkeys(self.REFUSAL_KEYS.get(urlsplit(self.path).path, ()), ""))
        except Exception as e:  # keep serving; report the fault
            code, ctype, payload = 500, "json", {"status": "error", "alert_message": "Szerverhiba: %r" % e}
        if ctype == "json":
            ctype, payload = "application/json; charset=utf-8", json.dumps(payload, ensure_ascii=False)
        data = payload.encode("utf-8") if isinstance(payload, str) else payload
        self.send_response(code)
        self.send_header("Content-Type", ctype)
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)
        sys.stderr.write("%s %s %s %d %dB %.0fms%s\n" % (
            time.strftime("%H:%M:%S"), self.command, self.path, code, len(data),
            (time.time() - started) * 1000, self.note))
        sys.stderr.flush()

    def body(self):
        length = int(self.headers.get("Content-Length") or 0)
        return self.rfile.read(length) if length > 0 else b""

    def json_body(self, raw):
        if not raw.strip():
            return {}
        try:
            body = json.loads(raw.decode("utf-8"))
        except (ValueError, UnicodeDecodeError):
            raise BadRequest("the body is not JSON")
        if not isinstance(body, dict):
            raise BadRequest("the body is not a JSON object")
        return body

    def cookie_session(self):
        cookie = SimpleCookie()
        try:
            cookie.load(self.headers.get("Cookie", ""))
        except Exception:
            return ""
        return cookie["PHPSESSID"].value if "PHPSESSID" in cookie else ""

    def route(self):
        b = self.backend
        parts = urlsplit(self.path)
        path = parts.path
        params = {k: v[-1] for k, v in parse_qs(parts.query, keep_blank_values=True).items()}
        raw = self.body() if self.command == "POST" else b""
        if path == "/_control":
            return self.control(raw)
        if path == "/update.html":
            return 200, "text/html; charset=utf-8", b.update_page()
        if not path.startswith("/mobilapp/"):
            return 404, "text/plain; charset=utf-8", "Not found\n"
        if b.down:
            return 503, "text/html; charset=utf-8", ("<html><body><h1>503 Service Unavailable</h1>"
                                                     "<p>Karbantartás miatt szünetel.</p></body></html>")
        name = path[len("/mobilapp/"):]
        if name in self.POSTS:
            if self.command != "POST":
                return 405, "json", {"status": "error", "alert_message": "Csak POST kérés."}
            body = self.json_body(raw)
            user = b.user_for(str(body.get("session_id", "")) or self.cookie_session())
            self.note = " user=%s" % user["username"] if user else ""
            return 200, "json", getattr(b, self.POSTS[name])(body, user)
        # The app's AQuery calls for these carry a null entity param, which makes them POSTs with an
        # empty form body; the query string holds the parameters either way.
        if "form-urlencoded" in self.headers.get("Content-Type", ""):
            params.update({k: v[-1] for k, v in parse_qs(raw.decode("utf-8", "replace")).items()})
        user = b.user_for(self.cookie_session() or params.get("SESSIONID", ""))
        self.note = " user=%s" % user["username"] if user else ""
        if name == "beszik2.php":
            return 200, "json", b.testim_list(params, user)
        if name == "beszik.php":
            code, payload = b.testim_detail(params, user)
            return code, "json", payload
        if name == "advprofile_full.php":
            code, page = b.full_profile(params, user)
            return code, "text/html; charset=utf-8", page
        if name == "update.html":
            return 200, "text/html; charset=utf-8", b.update_page()
        pic = re.fullmatch(r"pics/([A-Za-z0-9_-]+)\.png", name)
        if pic and pic.group(1) in b.pics:
            return 200, "image/png", png(pic.group(1))
        return 404, "json", {"status": "error", "alert_message": "Ismeretlen kérés."}

    def control(self, raw):
        b = self.backend
        if self.command == "POST":
            body = self.json_body(raw)
            unknown = set(body) - {"version", "down", "reset"}
            if unknown:
                raise BadRequest("unknown control keys: %s" % ", ".join(sorted(unknown)))
            if "version" in body and (type(body["version"]) is not int):
                raise BadRequest("version must be a whole number")
            for key in ("down", "reset"):
                if key in body and type(body[key]) is not bool:
                    raise BadRequest("%s must be true or false" % key)
            with b.lock:
                if body.get("reset"):
                    b.reset()
                if "version" in body:
                    b.version = body["version"]
                if "down" in body:
                    b.down = body["down"]
            self.note = " control=%s" % json.dumps(body)
        return 200, "json", {"status": "ok", "version": b.version, "down": b.down}


def main():
    ap = argparse.ArgumentParser(description="Stand-in for the app's backend.")
    ap.add_argument("--port", type=int, default=18089)
    ap.add_argument("--state", default=os.path.join(ROOT, "target", "backend-state"),
                    help="folder for run-time state (reseeded from data/ at start)")
    args = ap.parse_args()
    Handler.backend = Backend(os.path.abspath(args.state), args.port)
    server = ThreadingHTTPServer(("127.0.0.1", args.port), Handler)
    server.daemon_threads = True
    sys.stderr.write("backend stand-in on http://127.0.0.1:%d/mobilapp/ (state %s)\n"
                     % (args.port, Handler.backend.state_dir))
    sys.stderr.flush()
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        pass
    finally:
        server.server_close()


if __name__ == "__main__":
    main()
