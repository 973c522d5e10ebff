package activities

import com.google.gson.reflect.TypeToken

// Gson type token for deserializing a list of strings.
class StringListType : TypeToken<List<String>>()
