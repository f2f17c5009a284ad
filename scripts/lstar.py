"""Adds android:lStar back to the ColorStateListItem styleable of each generated library R.java."""
import pathlib
import re
import sys

LSTAR = 0x01010647
for path in pathlib.Path(sys.argv[1]).rglob("R.java"):
    text = path.read_text()
    array = re.search(r"(public static (?:final )?int\[\] ColorStateListItem\s*=\s*\{)([^}]*)\}", text)
    if not array or "ColorStateListItem_android_lStar" in text:
        continue
    ids = [int(value, 16) for value in re.findall(r"0x[0-9a-fA-F]+", array.group(2))]
    names = {}
    for match in re.finditer(r"public static (?:final )?int ColorStateListItem_(\w+)\s*=\s*(\d+);", text):
        names[int(match.group(2))] = match.group(1)
    pairs = [(ids[index], names[index]) for index in range(len(ids))] + [(LSTAR, "android_lStar")]
    pairs.sort()
    text = text.replace(array.group(0), array.group(1) + " " + ", ".join("0x%08x" % value for value, _ in pairs) + " }")
    text = re.sub(r"\s*public static (?:final )?int ColorStateListItem_\w+\s*=\s*\d+;", "", text)
    fields = "".join("\n        public static int ColorStateListItem_%s = %d;" % (name, index)
                     for index, (_, name) in enumerate(pairs))
    text = text.replace(array.group(1), fields + "\n        " + array.group(1), 1)
    path.write_text(text)
