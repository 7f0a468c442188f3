#!/usr/bin/env python3
"""Stand-in for the solvivio app's backend, which can't be had here.

Small and working: every answer is computed from the seed data in stubs/tickers.json, derived
deterministically (random.Random seeded with the symbol and window), never canned per request.
Standard library only.  Start: python3 stubs/server.py [PORT]   (127.0.0.1, default port 8765)
"""
import calendar, json, math, os, random, re, signal, statistics, sys, time
from datetime import date, timedelta
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import urlsplit, parse_qs, unquote

with open(os.path.join(os.path.dirname(os.path.abspath(__file__)), "tickers.json"), encoding="utf-8") as f:
    SEED = json.load(f)
TICKERS = {r[0]: dict(zip(SEED["cols"], r)) for r in SEED["tickers"]}
END = date.fromisoformat(SEED["as_of"])
END_TS = calendar.timegm(END.timetuple()) + 21 * 3600  # market close of the last day, UTC
WINDOWS = {"24h": (2, 1, 0.3), "7d": (7, 7, 0.65), "30d": (30, 30, 1.0)}  # daily points, days, share of buzz
RANGES = {"24h": (24, 1), "3d": (36, 2), "7d": (42, 4), "30d": (30, 24), "3mo": (45, 48), "6mo": (52, 84),  # candles, hours
          "ytd": (50, (END - date(END.year, 1, 1)).days * 24 // 50), "1y": (52, 168), "3y": (52, 504), "5y": (60, 730)}
NUMERIC = {"heat", "mentions", "sentiment", "popularity", "upvotes", "trending", "consistency", "confidence",
           "weight", "velocity", "price", "change_pct", "market_cap", "runway"}


class HttpError(Exception):
    pass  # args: (status, detail)


def rng(*parts):
    return random.Random("|".join(map(str, parts)))


def clamp(x, lo, hi):
    return max(lo, min(hi, x))


def vol(t):  # daily price volatility: small caps swing more
    return 0.012 + 0.035 * clamp((12.5 - math.log10(t["cap"])) / 5, 0, 1)


def day_change(t):
    r = rng(t["symbol"], "day")
    return round(clamp(r.gauss(t["mood"] * 1.5, vol(t) * 110) * (3 if r.random() < 0.08 else 1), -20, 20), 2)


def candles(t, key):
    n, hours = RANGES[key]
    r, sd, price = rng(t["symbol"], "px", key), vol(t) * math.sqrt(hours / 24), t["price"]
    xs = [0.0]
    for _ in range(n):
        xs.append(xs[-1] + r.gauss(0, sd))
    # A walk ending at the price; 24h also starts at the previous close, so it agrees with change_pct.
    tilt = xs[n] - math.log(1 + day_change(t) / 100) if key == "24h" else 0.0
    px = [price * math.exp(xs[i] - i / n * tilt - xs[n] + tilt) for i in range(n + 1)]
    out, nd = [], 4 if price < 1 else 2
    for i in range(n):
        o, c = px[i], px[i + 1]
        out.append({"t": time.strftime("%Y-%m-%dT%H:%M:%SZ", time.gmtime(END_TS - (n - i) * hours * 3600)),
                    "o": round(o, nd), "h": round(max(o, c) * (1 + abs(r.gauss(0, sd / 2))), nd),
                    "l": round(min(o, c) * (1 - abs(r.gauss(0, sd / 2))), nd), "c": round(c, nd),
                    "v": int(t["cap"] / price * 0.00025 * hours * r.uniform(0.5, 1.6))})
    return out


def row(t, w, daily=True):
    n, _, share = WINDOWS[w]
    r, days = rng(t["symbol"], "row", w), []
    for i in range(n):
        m = max(0, round(t["buzz"] * share * r.uniform(0.3, 1.7) / n))
        raw = clamp(t["mood"] + r.gauss(0, 0.25), -1, 1)
        days.append(dict(date=(END - timedelta(n - 1 - i)).isoformat(), mentions=m,
                         sentiment=round(raw * m / (m + 3), 3), sentiment_raw=round(raw, 3),
                         upvotes=m * r.randint(2, 30), weight=round(m * r.uniform(0.6, 1.4), 2)))
    ms = [d["mentions"] for d in days]
    avg, mentions = sum(ms) / n, min(500, sum(ms))
    sent = sum(d["sentiment"] * d["mentions"] for d in days) / max(1, sum(ms))
    pop = min(3, math.log10(1 + mentions) * 1.1)
    trend = clamp((ms[-1] - avg) / (avg + 1), -1, 2)
    cons = 1 - min(1, statistics.pstdev(ms) / (avg + 1))
    conf = min(1, mentions / 150) * (0.5 + cons / 2)
    heat = clamp(sent * 0.8 * (pop / 3 + 0.3) + trend * 0.12 + r.gauss(0, 0.05), -0.6, 0.6)
    cs = candles(t, w)
    cs = [cs[0]["o"]] + [c["c"] for c in cs]
    out = dict(symbol=t["symbol"], name=t["name"], heat=heat, mentions=mentions, sentiment=sent, popularity=pop,
               upvotes=sum(d["upvotes"] for d in days), trending=trend, consistency=cons, confidence=conf,
               weight=sum(d["weight"] for d in days), velocity=(sum(ms[n // 2:]) - sum(ms[:n // 2])) / n,
               price=t["price"], change_pct=day_change(t), market_cap=t["cap"],
               industry=SEED["industries"][t["ind"]][1],
               runway=clamp(0.5 + heat / 2 + (conf - 0.5) * 0.3 + r.gauss(0, 0.08), 0, 1),
               closes=[cs[round(i * (len(cs) - 1) / 9)] for i in range(10)])
    out.update((k, round(v, 3)) for k, v in out.items() if type(v) is float and k not in ("price", "market_cap"))
    return dict(out, daily=days) if daily else out


def items(t, w):
    r, out = rng(t["symbol"], "items", w), []
    pool = r.sample(SEED["templates"], len(SEED["templates"]))  # each template at most once per ticker
    for i in range(r.randint(3, 6)):
        x = r.random()
        want = "bullish" if x < 0.35 + 0.35 * t["mood"] else "bearish" if x < 0.7 else "neutral"
        tp = next((p for p in pool if p[2] == want), pool[0])
        pool.remove(tp)
        item_type, kind, label, text, excerpt = tp
        iid, sub = f"{r.getrandbits(24):06x}{i}", r.choice(SEED["subreddits"])  # the index keeps ids unique
        link = f"https://www.reddit.com/r/{sub}/comments/"
        link += f"{r.getrandbits(28):07x}/comment/" if item_type == "comment" else ""
        s = {"bullish": r.uniform(0.2, 0.95), "bearish": r.uniform(-0.95, -0.2)}.get(label, r.uniform(-0.15, 0.15))
        score = SEED["min_score"] + int(r.expovariate(1 / 120))
        out.append({"item_type": item_type, "item_id": iid, "text": text.format(s=t["symbol"], n=t["name"]),
                    "permalink": f"{link}{iid}/", "subreddit": sub, "score": score,
                    "created_utc": END_TS + 1800 - r.randint(60, WINDOWS[w][1] * 86400),
                    "sentiment_label": label, "sentiment_score": round(s, 3), "kind": kind,
                    "theater": int(kind == "meme" and r.random() < 0.5),
                    "weight": round(math.log1p(score) * (1 + abs(s)), 3), "excerpt": excerpt or None})
    total = sum(i["weight"] for i in out)
    for i in out:
        i["weight_pct"] = round(100 * i["weight"] / total, 2)
        i["contribution"] = round(i["weight"] / total * i["sentiment_score"], 4)
    return sorted(out, key=lambda i: -i["weight"])


def profile(t):
    r, pe, year = rng(t["symbol"], "profile"), t["pe"], candles(t, "1y")
    sector, industry = SEED["industries"][t["ind"]]
    country = SEED["countries"].get(t["country"], t["country"])
    return {"symbol": t["symbol"], "name": t["name"], "sector": sector, "industry": industry,
            "description": f"{t['about']}. {t['name']} is based in {t['city']}, {country}, and trades on the "
                           f"{t['exchange']} as {t['symbol']}.",
            "market_cap": t["cap"], "pe_ratio": pe, "forward_pe": pe and round(pe * r.uniform(0.7, 0.95), 1),
            "dividend_yield": t["div"], "employees": t["staff"], "website": f"https://www.{t['site']}",
            "city": t["city"], "country": country, "exchange": t["exchange"], "price": t["price"],
            "week52_high": max([c["h"] for c in year] + [t["price"]]),
            "week52_low": min([c["l"] for c in year] + [t["price"]]),
            "revenue": float(round(t["cap"] / r.uniform(1.5, 12), -5))}


def pick(q, key, default, allowed):
    if q.get(key, default) not in allowed:
        raise HttpError(400, "unknown " + key)
    return q.get(key, default)


def lookup(sym):
    if unquote(sym).upper() not in TICKERS:
        raise HttpError(404, "unknown symbol")
    return TICKERS[unquote(sym).upper()]


def number(q, key, default):
    try:
        return max(0, int(q.get(key, default)))
    except ValueError:
        raise HttpError(400, "bad " + key)


def leaderboard(q):
    w = pick(q, "window", "7d", WINDOWS)
    sort = pick(q, "sort", "runway", NUMERIC)
    order = pick(q, "order", "desc", ("asc", "desc"))
    limit, offset = number(q, "limit", 50), number(q, "offset", 0)
    rows = sorted((row(t, w, daily=False) for t in TICKERS.values()), key=lambda x: x["symbol"])
    try:  # {"heat": {"min": -0.2, "max": null}, ...}: only the set ends apply, both inclusive
        bounds = [(k, v.get("min"), v.get("max")) for k, v in json.loads(q.get("filters", "{}")).items()]
        assert all(k in NUMERIC for k, _, _ in bounds)
        rows = [x for x in rows if all((lo is None or x[k] >= lo) and (hi is None or x[k] <= hi) for k, lo, hi in bounds)]
    except (ValueError, AttributeError, AssertionError, TypeError):
        raise HttpError(400, "bad filters")
    rows.sort(key=lambda x: x[sort], reverse=order == "desc")
    page = rows[offset:offset + limit]
    return {"window": w, "sort": sort, "order": order, "offset": offset, "total": len(rows),
            "has_more": offset + len(page) < len(rows), "tickers": page}


def search(q):
    text = q.get("q", "").strip().lower()
    hits = [t for t in TICKERS.values() if text and (text in t["symbol"].lower() or text in t["name"].lower())]
    hits.sort(key=lambda t: (t["symbol"].lower() != text, not t["symbol"].lower().startswith(text), t["symbol"]))
    return {"results": [{"symbol": t["symbol"], "name": t["name"]} for t in hits[:20]]}


def ticker(sym, q):
    t, w = lookup(sym), pick(q, "window", "7d", WINDOWS)
    stats = row(t, w)
    return {"symbol": t["symbol"], "stats": stats, "window_mentions": stats["mentions"], "min_score": SEED["min_score"],
            "items": items(t, w)[:number(q, "limit", 60)], "profile": profile(t)}


def prices(sym, q):
    t = lookup(sym)
    if q.get("window", "7d") not in RANGES:
        raise HttpError(400, "unknown range")
    return {"candles": candles(t, q.get("window", "7d"))}


def quotes(q):
    asked = [TICKERS.get(s.strip().upper()) for s in q.get("symbols", "").split(",")]
    return {"quotes": {t["symbol"]: {"price": t["price"], "change_pct": day_change(t), "market_cap": t["cap"]}
                       for t in asked if t}, "refreshing": []}


def daily(q):
    w = pick(q, "window", "7d", WINDOWS)
    rows = sorted((row(t, w) for t in TICKERS.values()), key=lambda x: (-x["mentions"], x["symbol"]))
    return {"window": w, "subreddit": None, "tickers": rows}


def summary(q):
    return {"last_scan": {"id": SEED["scan_id"], "finished_utc": END_TS + 1800}, "tickers": len(TICKERS)}


ROUTES = [(re.compile(p + "$"), f) for p, f in [
    ("/api/leaderboard", leaderboard), ("/api/search", search), ("/api/ticker/([^/]+)", ticker),
    ("/api/ticker/([^/]+)/prices", prices), ("/api/quotes", quotes), ("/api/tickers/daily", daily),
    ("/api/summary", summary)]]


class Handler(BaseHTTPRequestHandler):
    def log_message(self, *args):
        pass  # quiet: nothing per request

    def do_GET(self):
        url = urlsplit(self.path)
        q = {k: v[-1] for k, v in parse_qs(url.query).items()}  # blank values count as absent
        code, body = 404, {"detail": "not found"}
        try:
            for p, f in ROUTES:
                m = p.match(url.path.rstrip("/"))
                if m:
                    code, body = 200, f(*m.groups(), q)
                    break
        except HttpError as e:
            code, body = e.args[0], {"detail": e.args[1]}
        except Exception as e:
            code, body = 500, {"detail": repr(e)}
        self.reply(code, body)

    def reply(self, code, body):
        data = json.dumps(body, separators=(",", ":")).encode()
        self.send_response(code)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)


class Server(ThreadingHTTPServer):
    def handle_error(self, request, client_address):
        pass  # a client hanging up mid-reply is not worth a traceback


if __name__ == "__main__":
    httpd = Server(("127.0.0.1", int(sys.argv[1]) if len(sys.argv) > 1 else 8765), Handler)
    signal.signal(signal.SIGTERM, lambda *_: sys.exit(0))
    print(f"solvivio stub backend on http://127.0.0.1:{httpd.server_address[1]}", flush=True)
    try:
        httpd.serve_forever()
    except KeyboardInterrupt:
        pass
    finally:
        httpd.server_close()
