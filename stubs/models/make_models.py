# Builds the stand-in structure models (hand-made edge filters, no trained weights) and manifest.json.
# Run with the system python: /usr/bin/python3 make_models.py (needs python3-onnx, python3-numpy).
import hashlib
import json
import os
import numpy as np
import onnx
from onnx import TensorProto, helper, numpy_helper

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), "..", "..", "src", "main", "assets", "models")
SOBEL_X = [[-1, 0, 1], [-2, 0, 2], [-1, 0, 1]]
BANDS = 120  # upright candidates: one per 8 px column band of the 960 input


class Graph:
    def __init__(self):
        self.nodes, self.inits, self.n = [], [], 0

    def const(self, value, dtype=np.float32):
        self.n += 1
        name = "c%d" % self.n
        self.inits.append(numpy_helper.from_array(np.asarray(value, dtype), name))
        return name

    def op(self, kind, *inputs, out=None, **attrs):
        self.n += 1
        name = out or "t%d" % self.n
        self.nodes.append(helper.make_node(kind, list(inputs), [name], **attrs))
        return name

    def edges(self, x, *kernels, t=0.06, k=80.0):
        # Per kernel: per-channel Sobel on a reflect-padded copy, strongest channel, soft
        # threshold, zeroed near the grey 114 letterbox so its border is not an edge.
        padded = self.op("Pad", x, self.const([0, 0, 1, 1, 0, 0, 1, 1], np.int64), mode="reflect")
        diff = self.op("ReduceSum", self.op("Abs", self.op("Sub", x, self.const(114 / 255))), self.const([1], np.int64))
        grey = self.op("Cast", self.op("Less", diff, self.const(0.02)), to=TensorProto.FLOAT)
        valid = self.op("Sub", self.const(1.0), self.op("MaxPool", grey, kernel_shape=[7, 7], pads=[3, 3, 3, 3]))
        out = []
        for kernel in kernels:
            w = np.tile(np.asarray(kernel, np.float32)[None, None] / 4, (3, 1, 1, 1))
            g = self.op("ReduceMax", self.op("Abs", self.op("Conv", padded, self.const(w), group=3)), axes=[1])
            out.append(self.op("Mul", self.op("Sigmoid", self.op("Mul", self.op("Sub", g, self.const(t)), self.const(k))), valid))
        return out + [grey]

    def long(self, e, size, vertical):
        # Keeps the edge pixels on a run (with 2 px of sideways slack) that fills at least 80%
        # of a window of size px along the line direction.
        slack, sp = ([1, 5], [0, 2, 0, 2]) if vertical else ([5, 1], [2, 0, 2, 0])
        window, pads = ([size, 1], [size // 2, 0, size // 2, 0]) if vertical else ([1, size], [0, size // 2, 0, size // 2])
        band = self.op("MaxPool", e, kernel_shape=slack, pads=sp)
        share = self.op("AveragePool", band, kernel_shape=window, pads=pads, count_include_pad=1)
        keep = self.op("Cast", self.op("Greater", share, self.const(0.8)), to=TensorProto.FLOAT)
        return self.op("Mul", self.op("MaxPool", keep, kernel_shape=window, pads=pads), e)

    def save(self, name, shape_in, out, shape_out):
        graph = helper.make_graph(self.nodes, name, [helper.make_tensor_value_info("images", TensorProto.FLOAT, shape_in)],
                                  [helper.make_tensor_value_info(out, TensorProto.FLOAT, shape_out)], self.inits)
        model = helper.make_model(graph, opset_imports=[helper.make_opsetid("", 13)], producer_name="make_models.py")
        model.ir_version = 7
        onnx.checker.check_model(model)
        data = model.SerializeToString()
        with open(os.path.join(OUT, name + ".onnx"), "wb") as f:
            f.write(data)
        return {"file": name + ".onnx", "sha256": hashlib.sha256(data).hexdigest()}


def uprights():
    # [1,3,960,960] -> [1,11,120]. Edges are max-pooled to 240 rows of 4 px, kept on vertical
    # runs over 30% of the height, then gathered in 120 bands (24 px window, stride 8). Row 4:
    # confidence from the share of content rows the band's run covers; rows 5-6 and 8-9: (x, top)
    # and (x, bottom) with an edge-weighted x.
    g = Graph()
    e, grey = g.edges("images", SOBEL_X)
    e = g.long(g.op("MaxPool", e, kernel_shape=[4, 1], strides=[4, 1]), 73, True)  # [1,1,240,960]
    rows = g.op("MaxPool", e, kernel_shape=[1, 24], strides=[1, 8], pads=[0, 8, 0, 8])  # [1,1,240,120]
    content = g.op("ReduceSum", g.op("ReduceMax", g.op("Sub", g.const(1.0), grey), axes=[3]), g.const([2, 3], np.int64))
    share = g.op("Div", g.op("Mul", g.op("ReduceSum", rows, g.const([2], np.int64)), g.const(4.0)), g.op("Max", content, g.const(1.0)))
    conf = g.op("Sigmoid", g.op("Mul", g.op("Sub", share, g.const(0.5)), g.const(20.0)))
    column = g.op("ReduceSum", e, g.const([2], np.int64))  # [1,1,1,960]
    ones = g.const(np.ones((1, 1, 1, 24)))
    num = g.op("Conv", g.op("Mul", column, g.const(np.arange(960).reshape(1, 1, 1, 960))), ones, strides=[1, 8], pads=[0, 8, 0, 8])
    den = g.op("Conv", column, ones, strides=[1, 8], pads=[0, 8, 0, 8])
    centre = g.const((np.arange(BANDS) * 8 + 4).reshape(1, 1, 1, BANDS) * 1e-3)  # empty band: its centre
    x = g.op("Div", g.op("Add", num, centre), g.op("Add", den, g.const(1e-3)))
    # Vertical extent of the band's rows; a band without any gives +-1e4, which the app rejects.
    miss = g.op("Mul", g.op("Sub", g.const(1.0), g.op("Cast", g.op("Greater", rows, g.const(0.5)), to=TensorProto.FLOAT)), g.const(1e4))
    ys = g.const(np.arange(240).reshape(1, 1, 240, 1) * 4.0)
    top = g.op("ReduceMin", g.op("Add", ys, miss), axes=[2])
    bottom = g.op("ReduceMax", g.op("Sub", g.op("Add", ys, g.const(3.0)), miss), axes=[2])
    flat = g.const([1, 1, BANDS], np.int64)
    conf, x, top, bottom = [g.op("Reshape", v, flat) for v in (conf, x, top, bottom)]
    zero = g.op("Mul", conf, g.const(0.0))
    g.op("Concat", *[zero] * 4, conf, x, top, zero, x, bottom, zero, axis=1, out="output0")
    return g.save("uprights", [1, 3, 960, 960], "output0", [1, 11, BANDS])


def beams():
    # [1,3,768,576] -> [1,1,192,144]: horizontal edges max-pooled to 144 columns of 4 px, kept on
    # runs over 35% of the width (51 columns), then max-pooled to 192 rows of 4 px.
    g = Graph()
    across, e, _ = g.edges("images", SOBEL_X, np.transpose(SOBEL_X))
    # Horizontal edges inside texture (print, barcodes: many vertical edges nearby) are dropped.
    texture = g.op("AveragePool", across, kernel_shape=[9, 9], pads=[4, 4, 4, 4])
    e = g.op("Mul", e, g.op("Relu", g.op("Sub", g.const(1.0), g.op("Mul", texture, g.const(4.0)))))
    e = g.long(g.op("MaxPool", e, kernel_shape=[1, 4], strides=[1, 4]), 51, False)  # [1,1,768,144]
    g.op("MaxPool", e, kernel_shape=[4, 1], strides=[4, 1], out="probabilities")
    return g.save("beams", [1, 3, 768, 576], "probabilities", [1, 1, 192, 144])


if __name__ == "__main__":
    os.makedirs(OUT, exist_ok=True)
    manifest = {"uprights": uprights(), "beams": beams()}
    with open(os.path.join(OUT, "manifest.json"), "w") as f:
        json.dump(manifest, f, indent=2)
        f.write("\n")
