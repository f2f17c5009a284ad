# Renders the stand-in camera's synthetic rack photos (shot_0..3, blurred, dark) into shots/.
# Run with the system python: /usr/bin/python3 make_shots.py (needs python3-numpy, python3-pil).
import os
import random
import numpy as np
from PIL import Image, ImageDraw, ImageFilter, ImageFont

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), "shots")
W, H, VW, VH = 1400, 1800, 960, 1280          # scene and view size
POSTS = [(50, 130), (1270, 1350)]             # upright x ranges
BEAMS = [130, 480, 830, 1180, 1530]           # beam top y, 40 px tall
FLOOR = 1620
rnd = random.Random(7)
try:
    FONTS = [ImageFont.truetype("DejaVuSans-Bold.ttf", s) for s in (14, 20, 30, 44)]
except OSError:
    FONTS = [ImageFont.load_default()]


def colour(base, spread=30):
    return tuple(max(0, min(255, c + rnd.randint(-spread, spread))) for c in base)


def word(n):
    return "".join(rnd.choice("ABCDEFGHKLMNPRSTUVXYZ0123456789-") for _ in range(n))


def box(d, x0, y0, x1, y1):
    body = colour(rnd.choice([(176, 132, 84), (196, 160, 110), (150, 110, 70), (225, 225, 215), (70, 110, 160), (170, 60, 50)]))
    d.rectangle([x0, y0, x1, y1], fill=body, outline=tuple(c // 2 for c in body), width=2)
    if rnd.random() < 0.5:  # packing tape
        cx = (x0 + x1) // 2
        d.rectangle([cx - 8, y0, cx + 8, y0 + (y1 - y0) // 3], fill=colour((205, 180, 130), 15))
    for _ in range(rnd.randint(4, 9)):
        w, h = x1 - x0, y1 - y0
        if w < 30 or h < 30:
            break
        kind = rnd.random()
        ax, ay = rnd.randint(x0 + 4, x1 - 20), rnd.randint(y0 + 4, y1 - 20)
        ink = rnd.choice([(20, 20, 20), (190, 30, 30), (30, 60, 150), (240, 240, 240), (20, 110, 50)])
        if kind < 0.35:
            d.text((ax, ay), word(rnd.randint(2, 7)), fill=ink, font=rnd.choice(FONTS))
        elif kind < 0.5:  # label with lines of marks and a barcode
            lw, lh = rnd.randint(40, 110), rnd.randint(30, 70)
            d.rectangle([ax, ay, ax + lw, ay + lh], fill=(245, 245, 240))
            for k in range(ay + 5, ay + lh - 20, 8):
                d.line([ax + 4, k, ax + 4 + rnd.randint(10, lw - 8), k], fill=(30, 30, 30), width=2)
            x = ax + 4
            while x < ax + lw - 6:
                b = rnd.randint(1, 3); d.rectangle([x, ay + lh - 16, x + b - 1, ay + lh - 4], fill=(0, 0, 0)); x += b + rnd.randint(1, 3)
        elif kind < 0.65:
            r = rnd.randint(6, 26); d.ellipse([ax, ay, ax + r, ay + r], outline=ink, width=3)
        elif kind < 0.8:
            pts = [(ax + rnd.randint(0, 40), ay + rnd.randint(0, 40)) for _ in range(3)]; d.polygon(pts, fill=ink)
        else:  # arrow-like glyph
            d.line([ax, ay + 20, ax + 10, ay, ax + 20, ay + 20], fill=ink, width=3)


def scene():
    img = Image.new("RGB", (W, H), (200, 198, 190))
    d = ImageDraw.Draw(img)
    for y in range(0, FLOOR, 6):  # faint wall texture
        d.line([0, y, W, y], fill=colour((200, 198, 190), 4))
    d.rectangle([0, FLOOR, W, H], fill=(128, 126, 120))
    floor = np.asarray(img).astype(np.int16)
    floor[FLOOR:] += np.random.default_rng(3).integers(-14, 15, (H - FLOOR, W, 1)).astype(np.int16)
    img = Image.fromarray(floor.clip(0, 255).astype(np.uint8)); d = ImageDraw.Draw(img)
    for _ in range(60):  # floor stains and scuffs
        x, y = rnd.randint(0, W), rnd.randint(FLOOR + 10, H)
        d.ellipse([x, y, x + rnd.randint(8, 60), y + rnd.randint(4, 20)], fill=colour((110, 108, 102), 12))
    left, right = POSTS[0][1], POSTS[1][0]
    for i, beam in enumerate(BEAMS):  # shelf space behind and the goods on each level
        upper = BEAMS[i - 1] + 40 if i else 0
        d.rectangle([left, upper, right, beam], fill=(92, 92, 96))
        x = left + rnd.randint(4, 20)
        while x < right - 60:
            bw = rnd.randint(70, 230); bh = rnd.randint(60, min(300, beam - upper - 20))
            if x + bw > right - 4:
                bw = right - 4 - x
            if i or rnd.random() < 0.6:
                box(d, x, beam - bh, x + bw, beam - 1)
            x += bw + rnd.randint(2, 30)
    d.rectangle([left, BEAMS[-1] + 40, right, FLOOR], fill=(70, 70, 74))
    for y in BEAMS:
        d.rectangle([left - 6, y, right + 6, y + 40], fill=(236, 118, 22))
        d.rectangle([left - 6, y + 32, right + 6, y + 40], fill=(180, 82, 12))
        d.line([left - 6, y + 3, right + 6, y + 3], fill=(250, 160, 70), width=2)
    for x0, x1 in POSTS:
        d.rectangle([x0, 0, x1, FLOOR + 20], fill=(38, 78, 150))
        d.rectangle([x0, 0, x0 + 10, FLOOR + 20], fill=(26, 54, 110))
        for y in range(12, FLOOR, 26):
            d.rectangle([x0 + 30, y, x0 + 50, y + 8], fill=(14, 20, 40))
        d.rectangle([x0 - 12, FLOOR + 10, x1 + 12, FLOOR + 24], fill=(60, 60, 66))
    return img


def finish(img, seed, gain=1.0):
    a = np.asarray(img).astype(np.float32) * gain
    a += np.linspace(-8, 8, a.shape[1])[None, :, None]  # uneven light
    a += np.random.default_rng(seed).normal(0, 1.5, a.shape)
    return Image.fromarray(a.clip(0, 255).astype(np.uint8))


def main():
    os.makedirs(OUT, exist_ok=True)
    big = scene()
    corners = [(0, 0), (W - VW, 0), (W - VW, H - VH), (0, H - VH)]  # slot order: TL, TR, BR, BL
    for slot, (x, y) in enumerate(corners):
        finish(big.crop((x, y, x + VW, y + VH)), slot, 1 + 0.03 * slot).save(os.path.join(OUT, "shot_%d.jpg" % slot), quality=90)
    view = big.crop((0, 0, VW, VH))
    finish(view.filter(ImageFilter.GaussianBlur(9)), 10).save(os.path.join(OUT, "blurred.jpg"), quality=90)
    finish(view, 11, 0.18).save(os.path.join(OUT, "dark.jpg"), quality=90)


if __name__ == "__main__":
    main()
