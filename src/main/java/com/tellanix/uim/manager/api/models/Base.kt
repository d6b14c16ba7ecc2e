/*
 * Declares a model class built from a JSON object that reads no fields from it.
 */
package com.tellanix.uim.manager.api.models

import org.json.JSONObject

class Base(json:JSONObject) {
}
