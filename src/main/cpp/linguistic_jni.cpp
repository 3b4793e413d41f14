// linguistic_jni: SMaLL-100's SentencePiece tokenizer (Small100Tokenizer) on libsentencepiece, and
// audio resampling (NativeAudioMath) on libsamplerate.
#include <jni.h>
#include <samplerate.h>
#include <sentencepiece_processor.h>

#include <cmath>
#include <string>
#include <vector>

namespace {

void throwJava(JNIEnv *env, const char *type, const std::string &message) {
  jclass errorClass = env->FindClass(type);
  if (errorClass != nullptr) env->ThrowNew(errorClass, message.c_str());
}

std::string bytes(JNIEnv *env, jbyteArray array) {
  jsize length = env->GetArrayLength(array);
  std::string out(static_cast<size_t>(length), '\0');
  env->GetByteArrayRegion(array, 0, length, reinterpret_cast<jbyte *>(out.data()));
  return out;
}

jbyteArray byteArray(JNIEnv *env, const std::string &value) {
  jbyteArray out = env->NewByteArray(static_cast<jsize>(value.size()));
  if (out != nullptr) {
    env->SetByteArrayRegion(out, 0, static_cast<jsize>(value.size()), reinterpret_cast<const jbyte *>(value.data()));
  }
  return out;
}

sentencepiece::SentencePieceProcessor *processor(jlong handle) {
  return reinterpret_cast<sentencepiece::SentencePieceProcessor *>(handle);
}

}  // namespace

extern "C" {

JNIEXPORT jlong JNICALL
Java_com_pritador_linguistic_Small100Tokenizer_create(JNIEnv *env, jobject, jbyteArray model) {
  auto *created = new sentencepiece::SentencePieceProcessor();
  const auto status = created->LoadFromSerializedProto(bytes(env, model));
  if (!status.ok()) {
    delete created;
    throwJava(env, "java/lang/IllegalArgumentException", "Invalid SentencePiece model: " + status.ToString());
    return 0;
  }
  return reinterpret_cast<jlong>(created);
}

JNIEXPORT void JNICALL
Java_com_pritador_linguistic_Small100Tokenizer_destroy(JNIEnv *, jobject, jlong handle) {
  delete processor(handle);
}

JNIEXPORT jobjectArray JNICALL
Java_com_pritador_linguistic_Small100Tokenizer_encodePieces(JNIEnv *env, jobject, jlong handle, jbyteArray text) {
  std::vector<std::string> pieces;
  const auto status = processor(handle)->Encode(bytes(env, text), &pieces);
  if (!status.ok()) {
    throwJava(env, "java/lang/IllegalStateException", status.ToString());
    return nullptr;
  }
  jobjectArray out = env->NewObjectArray(static_cast<jsize>(pieces.size()), env->FindClass("[B"), nullptr);
  for (size_t index = 0; out != nullptr && index < pieces.size(); ++index) {
    jbyteArray piece = byteArray(env, pieces[index]);
    env->SetObjectArrayElement(out, static_cast<jsize>(index), piece);
    env->DeleteLocalRef(piece);
  }
  return out;
}

JNIEXPORT jbyteArray JNICALL
Java_com_pritador_linguistic_Small100Tokenizer_decodePieces(JNIEnv *env, jobject, jlong handle, jobjectArray pieces) {
  std::vector<std::string> values;
  const jsize count = env->GetArrayLength(pieces);
  for (jsize index = 0; index < count; ++index) {
    auto piece = static_cast<jbyteArray>(env->GetObjectArrayElement(pieces, index));
    values.push_back(bytes(env, piece));
    env->DeleteLocalRef(piece);
  }
  std::string text;
  const auto status = processor(handle)->Decode(values, &text);
  if (!status.ok()) {
    throwJava(env, "java/lang/IllegalStateException", status.ToString());
    return nullptr;
  }
  return byteArray(env, text);
}

JNIEXPORT jfloatArray JNICALL
Java_com_pritador_linguistic_NativeAudioMath_resample(JNIEnv *env, jobject, jfloatArray samples, jint sourceRate,
                                                      jint targetRate) {
  if (sourceRate <= 0 || targetRate <= 0) {
    throwJava(env, "java/lang/IllegalArgumentException", "Sample rates must be positive");
    return nullptr;
  }
  const jsize count = env->GetArrayLength(samples);
  std::vector<float> input(static_cast<size_t>(count));
  env->GetFloatArrayRegion(samples, 0, count, input.data());
  const double ratio = static_cast<double>(targetRate) / sourceRate;
  std::vector<float> output(static_cast<size_t>(std::ceil(count * ratio)) + 1);
  SRC_DATA data{};
  data.data_in = input.data();
  data.input_frames = count;
  data.data_out = output.data();
  data.output_frames = static_cast<long>(output.size());
  data.src_ratio = ratio;
  const int error = count == 0 ? 0 : src_simple(&data, SRC_SINC_MEDIUM_QUALITY, 1);
  if (error != 0) {
    throwJava(env, "java/lang/IllegalStateException", src_strerror(error));
    return nullptr;
  }
  const jsize produced = count == 0 ? 0 : static_cast<jsize>(data.output_frames_gen);
  jfloatArray out = env->NewFloatArray(produced);
  if (out != nullptr) env->SetFloatArrayRegion(out, 0, produced, output.data());
  return out;
}

}  // extern "C"
