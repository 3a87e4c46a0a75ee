/*
 * Keeps the text before the first "?"; for example, "a/b?x=1" gives "a/b".
 */
package com.tortetra.common.extension

/**
 * 提取路由基础路径，丢弃 `?` 后面的参数串。
 *
 * @return 不包含查询参数的路由路径。
 */
fun stripQuery(path: String): String {
    if (path.contains("?"))
        return path.substring(0, path.indexOf("?"))
    return path
}
