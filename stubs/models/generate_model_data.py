#!/usr/bin/env python3
"""Stand-in model data for the offline models, which can't be had here and are too large to track.

Writes into the assets folder given as the first argument (the build packages it with aapt):
- linguistic-models-litert/<model id>/...: stand-in model files at the paths the adapters open; each
  names a graph of the LiteRT stand-in (stubs/main/com/google/ai/edge/litert/StandInGraphs.kt), plus
  Parakeet's token vocabulary and Supertonic's code-point indexer and voice style;
- small100-tokenizer/: a SentencePiece model trained with spm_train on text this machine has, its
  pieces in a 128,004-entry vocabulary, and SMaLL-100's 100 language codes.
"""
import hashlib, json, math, os, struct, subprocess, sys, tempfile

out = sys.argv[1]
marker = out.rstrip("/") + ".stamp"
stamp = hashlib.sha256(open(__file__, "rb").read()).hexdigest()
if os.path.exists(marker) and open(marker).read() == stamp:
    sys.exit(0)

def write(path, data):
    path = os.path.join(out, path)
    os.makedirs(os.path.dirname(path), exist_ok=True)
    with open(path, "wb" if isinstance(data, bytes) else "w") as f:
        f.write(data)

models = "linguistic-models-litert/"
graphs = {
    "silero-vad-litert-6.2.3/litert/silero_vad_16k.tflite": "silero_vad",
    "small100-int8-litert/encoder.tflite": "small100_encoder",
    "small100-int8-litert/decoder.tflite": "small100_decoder",
    "supertonic-3-litert/duration_predictor.tflite": "supertonic_duration",
    "supertonic-3-litert/text_encoder.tflite": "supertonic_encoder",
    "supertonic-3-litert/vector_estimator_L128.tflite": "supertonic_vector",
    "supertonic-3-litert/vocoder_L128.tflite": "supertonic_vocoder",
}
for part, graph in [("featurizer", "featurizer"), ("encoder_cached", "encoder"), ("decoder_step", "decoder"), ("joint_step", "joint")]:
    graphs[f"parakeet-tdt-v3-litert/parakeet_tdt_nemo_{part}_int8_dynamic_litert.tflite"] = "parakeet_" + graph
for path, graph in graphs.items():
    write(models + path, f"litert-stand-in-graph {graph}\n")

# Parakeet: 8,193 tokens (8,192 is the blank), a little-endian count then length-prefixed UTF-8.
syllables = ["ka", "lo", "mi", "ne", "su", "ta", "ri", "vo", "de", "pa", "zu", "be", "ho", "gi", "fe", "wa"]
tokens = ["<unk>", "<pad>"] + ["\u2581" + syllables[i % 16] + syllables[i // 16 % 16] + (syllables[i // 256 % 16] if i >= 256 else "")
                               for i in range(2, 8192)] + ["<|blank|>"]
vocab = struct.pack("<i", len(tokens))
for token in tokens:
    encoded = token.encode("utf-8")
    vocab += struct.pack("<i", len(encoded)) + encoded
write(models + "parakeet-tdt-v3-litert/assets/token_vocab.bin", vocab)

# Supertonic: code points below 0x250 that are not control characters get ids; the rest -1.
indexer, next_id = [], 0
for cp in range(0x250):
    if cp < 32 or 127 <= cp < 160:
        indexer.append(-1)
    else:
        indexer.append(next_id)
        next_id += 1
write(models + "supertonic-3-litert/unicode_indexer.json", json.dumps(indexer))
def style(dims, seed):
    flat = [round(0.1 * math.sin(seed + i * 0.37), 4) for i in range(math.prod(dims))]
    def nest(values, shape):
        if len(shape) == 1:
            return values
        size = len(values) // shape[0]
        return [nest(values[i * size:(i + 1) * size], shape[1:]) for i in range(shape[0])]
    return {"dims": dims, "data": nest(flat, dims)}
write(models + "supertonic-3-litert/voice_styles/M1.json",
      json.dumps({"style_ttl": style([1, 50, 256], 1), "style_dp": style([1, 8, 16], 2)}))

# SMaLL-100: a SentencePiece model trained on the machine's licence texts.
with tempfile.TemporaryDirectory() as work:
    corpus = os.path.join(work, "corpus.txt")
    with open(corpus, "w") as f:
        for name in sorted(os.listdir("/usr/share/common-licenses")):
            path = os.path.join("/usr/share/common-licenses", name)
            if os.path.isfile(path):
                f.write(open(path, errors="ignore").read())
    subprocess.run(["spm_train", f"--input={corpus}", f"--model_prefix={work}/small100", "--vocab_size=2000",
                    "--character_coverage=1.0", "--model_type=unigram", "--minloglevel=2"],
                   check=True, stdout=subprocess.DEVNULL, stderr=subprocess.DEVNULL)
    write("small100-tokenizer/small100.spm.fb", open(f"{work}/small100.model", "rb").read())
    pieces = [line.split("\t")[0] for line in open(f"{work}/small100.vocab", encoding="utf-8")]
specials = ["<s>", "<pad>", "</s>", "<unk>"]
vocabulary = specials + [p for p in pieces if p not in specials]
vocabulary += [f"<filler_{i}>" for i in range(128004 - len(vocabulary))]
write("small100-tokenizer/vocabulary.json", json.dumps(vocabulary, ensure_ascii=False))
languages = ("af am ar ast az ba be bg bn br bs ca ceb cs cy da de el en es et fa ff fi fr fy ga gd gl gu ha he hi hr "
             "ht hu hy id ig ilo is it ja jv ka kk km kn ko lb lg ln lo lt lv mg mk ml mn mr ms my ne nl no ns oc or "
             "pa pl ps pt ro ru sd si sk sl so sq sr ss su sv sw ta th tl tn tr uk ur uz vi wo xh yi yo zh zu").split()
assert len(languages) == 100
write("small100-tokenizer/languages.json", json.dumps(languages))
open(marker, "w").write(stamp)
