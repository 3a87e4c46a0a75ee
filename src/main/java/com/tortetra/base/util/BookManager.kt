/*
 * Looks up textbook information for a grade and subject, first in the locally stored grade book
 * and otherwise by posting to the lesson-list endpoint. getBookInfoResult and getRemoteBooks
 * bridge Retrofit callbacks into suspending calls with suspendCancellableCoroutine, passing the
 * continuation to their callback objects, while getBooks only enqueues a BooksCallback and returns
 * at once. Every request stores its Call in RetrofitUtil.callMap under the endpoint path, so all
 * three methods share one map entry and a later request replaces the Call stored by an earlier
 * one.
 */
package com.tortetra.base.util

import com.tortetra.base.model.BookInfo
import com.tortetra.base.model.CategoryType
import com.tortetra.base.model.GradeBookData
import com.tortetra.network.util.RetrofitUtil
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine
import okhttp3.ResponseBody
import retrofit2.Call

object BookManager {
    suspend fun getBookInfo(
        grade: Int,
        categoryType: CategoryType,
        textbookId: String
    ): BookInfo? {
        // Keeps only the bookInfo field of the lookup result and discards its status.
        return getBookInfoResult(grade, categoryType, textbookId).bookInfo
    }

    suspend fun getBookInfoResult(
        grade: Int,
        categoryType: CategoryType,
        textbookId: String
    ): BookInfoLookupResult {
        return suspendCancellableCoroutine { continuation ->
            val gradeBook = com.tortetra.base.loadGradeBook(grade, categoryType.value.toString())

            // Textbook and chapters are matched by the same id: the textbook list by textbookId
            // and the lesson entries by their key; with no matching lesson entry the chapters
            // become an empty list, not null.
            val textbook = gradeBook?.textbook?.find { it.textbookId == textbookId }
            val chapters = gradeBook?.lesson?.find { it.key == textbookId }?.value
                ?: emptyList()

            // Only a locally found textbook resumes at once, possibly with no chapters; otherwise
            // the continuation goes to BookInfoCallback and the coroutine stays suspended until it
            // is resumed.
            if (textbook != null) {
                continuation.resume(
                    BookInfoLookupResult(
                        status = BookInfoLookupStatus.Success,
                        bookInfo = BookInfo(textbook, chapters)
                    )
                )
            } else {
                // The remote lookup fixes semester at 0, whereas getBooks and getRemoteBooks take
                // it as a parameter.
                val params = mapOf(
                    "grade" to grade,
                    "subject" to categoryType.value,
                    "semester" to 0
                )
                val path = "api/app/v1/enums/lesson/list"

                val call: Call<ResponseBody> =
                    RetrofitUtil.requestServiceAPI.postMap(path, params)
                // Registered under the path so the pending call can be found later; BooksCallback
                // removes this entry when its call finishes.
                RetrofitUtil.callMap[path] = call

                call.enqueue(
                    BookInfoCallback(
                        requestTag = path,
                        logoutOnExpire = true,
                        isStringData = false,
                        continuation = continuation,
                        bookType = grade,
                        categoryType = categoryType,
                        textbookId = textbookId
                    )
                )
            }
        }
    }

    /**
     * Fire-and-forget: it returns before any response, and BooksCallback stores a successfully
     * parsed grade book through saveGradeBook without reporting back to the caller.
     */
    fun getBooks(
        grade: Int,
        subject: Int,
        semester: Int,
    ) {
        val params = mapOf(
            "grade" to grade,
            "subject" to subject,
            "semester" to semester
        )

        val path = "api/app/v1/enums/lesson/list"

        val call: Call<ResponseBody> =
            RetrofitUtil.requestServiceAPI.postMap(path, params)
        RetrofitUtil.callMap[path] = call

        // 使用 enqueue 发起异步请求
        call.enqueue(
            BooksCallback(
                path = path,
                logoutOnNotLogin = true,
                parseExtra = false,
                grade = grade,
                subject = subject
            )
        )
    }

    /**
     * Suspends and hands the continuation to RemoteBooksCallback, together with onSuccess, the
     * subject as requestId and the grade as bookType.
     */
    suspend fun getRemoteBooks(
        grade: Int,
        subject: Int,
        semester: Int,
        onSuccess: (subject: Int, GradeBookData) -> Unit
    ): Boolean {
        return suspendCancellableCoroutine { continuation ->
            val params = mapOf(
                "grade" to grade,
                "subject" to subject,
                "semester" to semester
            )

            val path = "api/app/v1/enums/lesson/list"

            val call: Call<ResponseBody> =
                RetrofitUtil.requestServiceAPI.postMap(path, params)
            RetrofitUtil.callMap[path] = call

            call.enqueue(
                RemoteBooksCallback(
                    path = path,
                    clearSession = true,
                    extractData = false,
                    onSuccess = onSuccess,
                    requestId = subject,
                    bookType = grade,
                    continuation = continuation
                )
            )
        }
    }
}
