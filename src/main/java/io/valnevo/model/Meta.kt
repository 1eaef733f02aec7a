/*
 * Maps <meta> attributes. The Simple XML framework converts the attribute text to Boolean or Int
 * for the typed fields. Any attribute absent from the tag leaves its field null, so readers must
 * handle null for every setting.
 */
package io.valnevo.model

import org.simpleframework.xml.Attribute
import org.simpleframework.xml.Root

@Root(name = "meta", strict = false)
class Meta() {
    @field:Attribute(name = "log", required = false)
    var log: Boolean? = null

    @field:Attribute(name = "content", required = false)
    var content: Int? = null

    @field:Attribute(name = "orientation", required = false)
    var orientation: String? = null

    @field:Attribute(name = "syncServerUrl", required = false)
    var syncServerUrl: String? = null

    @field:Attribute(name = "syncDeviceId", required = false)
    var syncDeviceId: String? = null

    @field:Attribute(name = "syncGroupName", required = false)
    var syncGroupName: String? = null

    @field:Attribute(name = "syncGroupIds", required = false)
    var syncGroupIds: String? = null

    @field:Attribute(name = "screenshot", required = false)
    var screenshot: Int? = null

    @field:Attribute(name = "restart", required = false)
    var restart: Int? = null

    @field:Attribute(name = "collectLogs", required = false)
    var collectLogs: Boolean? = null

    /**
     * Leaves out syncDeviceId, syncGroupName, syncGroupIds and collectLogs, so the logged text
     * never shows those values.
     */
    override fun toString(): String {
        return "meta  log=" + this.log + " content=" + this.content + " orientation=" + this.orientation + " syncServerUrl=" + this.syncServerUrl + " screenshot=" + this.screenshot + " restart=" + this.restart
    }
}
