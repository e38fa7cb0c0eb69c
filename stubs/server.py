#!/usr/bin/env python3
"""Stand-in for the remote API that the SDK talks to, for runs on this machine only.

It answers the requests that the library's endpoint classes send (recommendations, smart search,
suggestions and the tracker), computing each answer from the product catalogue beside it
(catalogue.json) and from the events it has received. It is not the real service.

Usage: python3 stubs/server.py PORT [CATALOGUE]
"""
import json
import os
import sys
import threading
import time
import uuid
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

EVENT_TYPES = {"ContainerShown", "ItemClicked", "PageView", "AddToCart", "RemoveFromCart",
               "Purchase", "AddToWishlist", "RemoveFromWishlist"}
# How much one event of a type adds to a product's score; purchases count per unit.
WEIGHTS = {"PageView": 1.0, "ItemClicked": 2.0, "Purchase": 5.0}
TRENDING_HALF_LIFE_S = 3600.0
RESULT_SIZE = 6


class ApiError(Exception):
    def __init__(self, status, message):
        super().__init__(message)
        self.status = status


class Store:
    """The catalogue, the events received and the rec ids handed out."""

    def __init__(self, products):
        self.products = products
        self.by_id = {p["id"]: p for p in products}
        self.categories = {p["category"] for p in products}
        self.events = []  # (time, product id, weight)
        self.rec_ids = {}  # rec id -> product id
        self.lock = threading.Lock()

    def scores(self, trending):
        now = time.time()
        scores = dict.fromkeys(self.by_id, 0.0)
        with self.lock:
            for at, product_id, weight in self.events:
                if product_id in scores:
                    decay = 0.5 ** ((now - at) / TRENDING_HALF_LIFE_S) if trending else 1.0
                    scores[product_id] += weight * decay
        return scores

    def ranked(self, products, trending):
        scores = self.scores(trending)
        order = {p["id"]: i for i, p in enumerate(self.products)}
        return sorted(products, key=lambda p: (-scores[p["id"]], order[p["id"]]))

    def answer(self, results):
        result_id = str(uuid.uuid4())
        out = []
        with self.lock:
            for product in results[:RESULT_SIZE]:
                rec_id = f"{result_id}:{len(out)}"
                self.rec_ids[rec_id] = product["id"]
                out.append({k: product[k] for k in ("id", "title", "category", "price")} | {"recId": rec_id})
        return {"resultId": result_id, "results": out}

    def record(self, event):
        kind = event["Type"]
        weight = WEIGHTS.get(kind)
        if weight is None:
            return
        if kind == "Purchase":
            items = [(i.get("ItemId"), i.get("Quantity", 1)) for i in (event.get("Order") or {}).get("Items") or []]
        else:
            product_id = event.get("ProductId") or self.rec_ids.get(event.get("RecId"))
            items = [(product_id, 1)]
        with self.lock:
            for product_id, quantity in items:
                if isinstance(quantity, (int, float)):
                    self.events.append((time.time(), product_id, weight * quantity))


def similarity(a, b):
    same_category = 3.0 if a["category"] == b["category"] else 0.0
    shared_tags = len(set(a["tags"]) & set(b["tags"]))
    price_gap = abs(a["price"] - b["price"]) / max(a["price"], b["price"], 1.0)
    return same_category + shared_tags + (1.0 - min(price_gap, 1.0))


def words(text):
    return [w for w in "".join(c if c.isalnum() else " " for c in text.lower()).split() if w]


def text_of(product):
    return words(" ".join([product["title"], product["category"], *product["tags"]]))


class Api:
    def __init__(self, store):
        self.store = store

    def product(self, body):
        product_id = body.get("id")
        if not isinstance(product_id, str) or not product_id.strip():
            raise ApiError(400, "'id' is required")
        if product_id not in self.store.by_id:
            raise ApiError(404, f"unknown product '{product_id}'")
        return self.store.by_id[product_id]

    def category(self, body):
        category = body.get("category")
        if not isinstance(category, str) or not category:
            raise ApiError(400, "'category' is required")
        if category not in self.store.categories:
            raise ApiError(404, f"unknown category '{category}'")
        return [p for p in self.store.products if p["category"] == category]

    def query(self, body):
        query = body.get("query")
        if not isinstance(query, str) or not query.strip():
            raise ApiError(400, "'query' is required")
        return query

    def related(self, body):
        product = self.product(body)
        same = [p for p in self.store.products if p["category"] == product["category"] and p is not product]
        return self.store.answer(self.store.ranked(same, trending=False))

    def similar(self, body):
        product = self.product(body)
        others = [p for p in self.store.products if p is not product]
        return self.store.answer(sorted(others, key=lambda p: -similarity(product, p)))

    def complementary(self, body):
        product = self.product(body)
        others = self.store.ranked([p for p in self.store.products if p["category"] != product["category"]], False)
        shared = lambda p: len(set(p["tags"]) & set(product["tags"]))
        return self.store.answer(sorted(others, key=lambda p: -shared(p)))

    def category_ranked(self, trending):
        return lambda body: self.store.answer(self.store.ranked(self.category(body), trending))

    def main_ranked(self, trending):
        return lambda body: self.store.answer(self.store.ranked(self.store.products, trending))

    def smart_search(self, body):
        wanted = set(words(self.query(body)))
        scored = [(len(wanted & set(text_of(p))), p) for p in self.store.products]
        matches = [p for score, p in sorted(scored, key=lambda s: -s[0]) if score > 0]
        return self.store.answer(matches)

    def suggest(self, body):
        prefix = " ".join(words(self.query(body)))
        terms = set()
        for p in self.store.products:
            terms.update([p["title"].lower(), p["category"], *text_of(p)])
        completions = sorted(t for t in terms if t.startswith(prefix) and t != prefix)
        return {"resultId": str(uuid.uuid4()), "results": completions[:10]}

    def tracker(self, body):
        if body.get("Type") not in EVENT_TYPES:
            raise ApiError(400, "unknown event Type")
        for key in ("ClientId", "Fingerprint", "SessionId"):
            if not isinstance(body.get(key), str) or not body[key]:
                raise ApiError(400, f"'{key}' is required")
        self.store.record(body)
        return {"status": "ok"}

    def routes(self):
        return {
            "/v1/product/related": self.related,
            "/v1/product/complementary": self.complementary,
            "/v1/product/similar": self.similar,
            "/v1/category/trending": self.category_ranked(True),
            "/v1/category/popular": self.category_ranked(False),
            "/v1/main/trending": self.main_ranked(True),
            "/v1/main/popular": self.main_ranked(False),
            "/v1/smart-search": self.smart_search,
            "/v1/suggest": self.suggest,
            "/v1/tracker": self.tracker,
        }


def handler_for(routes):
    class Handler(BaseHTTPRequestHandler):
        def reply(self, status, payload):
            data = json.dumps(payload).encode()
            self.send_response(status)
            self.send_header("Content-Type", "application/json")
            self.send_header("Content-Length", str(len(data)))
            self.end_headers()
            self.wfile.write(data)

        def do_POST(self):
            try:
                route = routes.get(self.path.split("?")[0])
                if route is None:
                    raise ApiError(404, f"no such path {self.path}")
                if not self.headers.get("X-Client-Id") or not self.headers.get("X-Api-Key"):
                    raise ApiError(401, "X-Client-Id and X-Api-Key are required")
                length = int(self.headers.get("Content-Length") or 0)
                try:
                    body = json.loads(self.rfile.read(length) or b"null")
                except ValueError:
                    raise ApiError(400, "the body is not JSON")
                if not isinstance(body, dict):
                    raise ApiError(400, "the body must be a JSON object")
                self.reply(200, route(body))
            except ApiError as error:
                self.reply(error.status, {"error": str(error)})

        def log_message(self, fmt, *args):
            sys.stderr.write("stub: %s\n" % (fmt % args))

    return Handler


def main():
    if len(sys.argv) < 2:
        sys.exit(__doc__)
    port = int(sys.argv[1])
    path = sys.argv[2] if len(sys.argv) > 2 else os.path.join(os.path.dirname(os.path.abspath(__file__)), "catalogue.json")
    with open(path) as f:
        store = Store(json.load(f))
    server = ThreadingHTTPServer(("127.0.0.1", port), handler_for(Api(store).routes()))
    print("Stand-in for the SDK's remote API (stubs/server.py); not the real service.")
    print(f"Listening on http://127.0.0.1:{server.server_address[1]} with {len(store.products)} products from {path}", flush=True)
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        pass


if __name__ == "__main__":
    main()
