/*
 * Open, empty Serializable base class that request beans can extend.
 */
package com.bratator.courier.bean

import java.io.Serializable

open class BaseRequest : Serializable {
}
