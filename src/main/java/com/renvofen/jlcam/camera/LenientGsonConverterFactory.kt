package com.renvofen.jlcam.camera

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.lang.reflect.Type
import okhttp3.ResponseBody
import retrofit2.Converter
import retrofit2.Retrofit

/**
 * Gson for the camera's answers: lenient JSON, and whatever the camera appends after the JSON
 * value (a NUL byte, see PreferenceBuilder.formatJson) is left unread instead of failing.
 */
class LenientGsonConverterFactory(private val gson: Gson) : Converter.Factory() {

  override fun responseBodyConverter(
    type: Type,
    annotations: Array<Annotation>,
    retrofit: Retrofit
  ): Converter<ResponseBody, *> {
    val adapter = gson.getAdapter(TypeToken.get(type))
    return Converter<ResponseBody, Any?> { body ->
      body.use {
        val reader = gson.newJsonReader(it.charStream())
        reader.isLenient = true
        adapter.read(reader)
      }
    }
  }

  companion object {
    fun create(): LenientGsonConverterFactory = LenientGsonConverterFactory(Gson())
  }
}
