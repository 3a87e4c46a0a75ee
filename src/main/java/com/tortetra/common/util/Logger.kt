/*
 * Sends each call to the matching android.util.Log level only while the DEBUG constant is true;
 * since it is false, every method returns without logging. A null tag falls back to "Logger", and
 * logLong splits long text into numbered chunks.
 */
package com.tortetra.common.util

import android.util.Log

object Logger {
    /**
     * Compile-time switch read by every method here and, through isDebugEnabled, by JLog.
     */
    @JvmField
    val DEBUG = false   // 关闭所有日志输出

    fun debug(tag: String?, message: String) {
        if (DEBUG) {
            Log.d(tag ?: "Logger", message)
        }
    }

    fun debugWithThrowable(tag: String?, message: String, throwable: Throwable) {
        if (DEBUG) {
            Log.d(tag ?: "Logger", message, throwable)
        }
    }

    fun error(tag: String?, message: String) {
        if (DEBUG) {
            Log.e(tag ?: "Logger", message)
        }
    }

    fun errorWithThrowable(tag: String?, message: String, throwable: Throwable) {
        if (DEBUG) {
            Log.e(tag ?: "Logger", message, throwable)
        }
    }

    /**
     * Uses the throwable's message as the text, or its toString() when the message is null, always
     * under the tag "Logger".
     */
    fun logException(throwable: Throwable) {
        if (DEBUG) {
            Log.e("Logger", throwable.message ?: throwable.toString(), throwable)
        }
    }

    fun isDebugEnabled(): Boolean = DEBUG

    fun info(tag: String?, message: String) {
        if (DEBUG) {
            Log.i(tag ?: "Logger", message)
        }
    }

    fun infoWithThrowable(tag: String?, message: String, throwable: Throwable) {
        if (DEBUG) {
            Log.i(tag ?: "Logger", message, throwable)
        }
    }

    /**
     * A message shorter than maxLength goes out whole. Otherwise each line is cut into pieces of
     * at most maxLength characters, each prefixed with the count logged so far and the total
     * length. With maxLength 1024 and one 2500-character line, three pieces are logged as
     * [0/2500], [1024/2500] and [2048/2500], the last holding 452 characters.
     */
    fun logLong(tag: String, msg: String, maxLength: Int = 1024) {
        if (!DEBUG) return
        if (msg.length < maxLength) {
            Log.d(tag, msg)
        } else {
            var count = 0
            msg.lines().forEach {
                // Empty lines are logged as blank entries and add one to the running count.
                if (it.isEmpty()) {
                    Log.d(tag, "")
                    count++
                } else {
                    var index = 0
                    while (index < it.length) {
                        val end = Math.min(index + maxLength, it.length)
                        val chunk = it.substring(index, end)
                        Log.d(tag, "[$count/${msg.length}] $chunk")
                        count += chunk.length
                        index = end
                    }
                }
            }
        }
    }

    fun verbose(tag: String?, message: String) {
        if (DEBUG) {
            Log.v(tag ?: "Logger", message)
        }
    }

    fun verboseWithThrowable(tag: String?, message: String, throwable: Throwable) {
        if (DEBUG) {
            Log.v(tag ?: "Logger", message, throwable)
        }
    }

    fun warn(tag: String?, message: String) {
        if (DEBUG) {
            Log.w(tag ?: "Logger", message)
        }
    }

    fun warnWithThrowable(tag: String?, message: String, throwable: Throwable) {
        if (DEBUG) {
            Log.w(tag ?: "Logger", message, throwable)
        }
    }

    fun logWtf(tag: String?, message: String) {
        if (DEBUG) {
            Log.wtf(tag ?: "Logger", message)
        }
    }

    fun logWtfWithThrowable(tag: String?, message: String, throwable: Throwable) {
        if (DEBUG) {
            Log.wtf(tag ?: "Logger", message, throwable)
        }
    }

    /**
     * Short names the callers use: e/logE for error, d/log for debug, e(throwable) for logException.
     */
    fun e(tag: String?, message: String, throwable: Throwable? = null) =
        if (throwable == null) error(tag, message) else errorWithThrowable(tag, message, throwable)

    fun e(throwable: Throwable) = logException(throwable)

    fun logE(tag: String?, message: String) = error(tag, message)

    /**
     * Like e above, the WithThrowable variant is chosen only when a throwable is passed.
     */
    fun d(tag: String?, message: String, throwable: Throwable? = null) =
        if (throwable == null) debug(tag, message) else debugWithThrowable(tag, message, throwable)

    fun log(tag: String?, message: String) = debug(tag, message)
}
