/*
 * Maps a JSON object to a newsletter record of seven string fields, each null when its key is
 * missing; createTime is read from "create_time".
 */
package com.tellanix.uim.manager.api.models

import org.json.JSONObject

class NewsletterData(json: JSONObject) {

        val content = json.optString("content", null)
        val viewcnt = json.optString("viewcnt", null)
        val id = json.optString("id", null)
        val title = json.optString("title", null)
        val link = json.optString("link", null)
        val createTime = json.optString("create_time", null)
        val photo = json.optString("photo", null)
}
