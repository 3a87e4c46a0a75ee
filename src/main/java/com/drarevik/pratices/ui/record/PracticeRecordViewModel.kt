/*
 * Keeps Compose state for a Monday-first monthly calendar that flags practised days, plus four
 * summary counters, and fills both from two POST requests sent through RetrofitUtil. Construction
 * fixes today from ServerDateStore, builds grids for the current and previous month, and starts
 * one calendar request per month plus one summary request. Callbacks later write straight into
 * this shared state. buildCalendarMonth produces each grid; addMonth inserts it at the front of
 * months and calls getMonthData, which finds the grid again by its monthStr. Both callbacks parse
 * a raw NetWorkResponse first, handle token, account and badge side effects, then convert the data
 * field into a typed result.
 */
package com.drarevik.pratices.ui.record

import Res.R
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.ViewModel
import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.reflect.TypeToken
import com.tortetra.common.projectbase.Interfaces
import com.tortetra.common.util.Logger
import com.tortetra.common.util.ServerDateStore
import com.tortetra.common.util.getString2
import com.tortetra.network.model.NetWorkResponse
import com.tortetra.network.model.NetWorkStatus
import com.tortetra.network.util.RetrofitUtil
import okhttp3.ResponseBody
import org.threeten.bp.LocalDate
import org.threeten.bp.YearMonth
import org.threeten.bp.format.DateTimeFormatter
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import java.util.Locale
import kotlin.math.ceil

/**
 * All screen state is Compose snapshot state, so writes made in the network callbacks are seen by
 * any composable that reads these fields.
 */
class PracticeRecordViewModel : ViewModel() {

    /**
     * One yyyy-MM-dd form serves to read the server date, to send queryMonth and to fill
     * CalendarDay.date. Practised dates are matched to grid cells by exact string equality, so the
     * server must return its dates in this same form.
     */
    private val dateFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd", Locale.CHINA)
    /**
     * Every monthStr in months is produced and parsed with this pattern; buildCalendarMonth,
     * getMonthData and formatPreviousMonth throw a parse exception for a month string that does
     * not follow it.
     */
    private val monthFormatter = DateTimeFormatter.ofPattern("yyyy年M月", Locale.CHINA)
    /**
     * today is read once at construction. Later setServerDate calls in the callbacks do not move
     * it, so isToday and isAfterToday stay tied to the server date known when the view model was
     * created. Parsing throws if the stored date is not in yyyy-MM-dd form.
     */
    private val today = LocalDate.parse(ServerDateStore.getServerDate(), dateFormatter)

    /**
     * Raised only by getRecordData when needLoading is true, and lowered at the end of each
     * getRecordData callback path. It also serves as the guard that makes getRecordData return
     * early.
     */
    val isLoading = mutableStateOf(false)

    /**
     * Set to true by getRecordData whenever the summary response it builds is not a usable
     * success.
     */
    val isError = mutableStateOf(false)

    /**
     * Text of the month that contains today, in monthFormatter form; init uses it as the monthStr
     * of the first grid.
     */
    val currentMonth = today.format(monthFormatter)

    /**
     * Starts at -1 so a reader can tell "not loaded yet" apart from a loaded zero; a successful
     * summary with a missing value writes 0 instead.
     */
    val continueDays = mutableIntStateOf(-1)

    /**
     * This counter and the next two start at 0 and change only when a summary response passes the
     * success check, with null fields written as 0.
     */
    val mathCorrectRate = mutableIntStateOf(0)

    val chineseCharCount = mutableIntStateOf(0)

    val englishWordCount = mutableIntStateOf(0)

    /**
     * 已加载的月份列表（新加入的月份插在最前面）
     */
    val months = mutableStateListOf<CalendarMonth>()

    /**
     * 当前页面在 months 中的索引
     */
    val monthIndex = mutableIntStateOf(0)

    /**
     * 当前页面显示的月份字符串
     */
    val monthTitle = mutableStateOf("")

    /**
     * Order matters here. The current month is added first, so while monthIndex is still 0 the
     * next line reads the current month's string. Inserting the previous month at index 0 then
     * pushes the current month to index 1, and monthIndex is moved to 1 to point back at it.
     * Result: months = [previous month, current month], with the current one shown.
     */
    init {
        // 初始化月份列表：先添加当前月份，再在前面插入上个月
        addMonth(currentMonth)
        addMonth(formatPreviousMonth(months[monthIndex.intValue].monthStr))
        monthIndex.intValue = 1
        // In this class monthTitle is set only here, so code that later changes monthIndex or
        // inserts months must keep it in step.
        monthTitle.value = months[monthIndex.intValue].monthStr

        // Debug log of every grid cell: 35 to 42 lines per month for 5 or 6 rows. The calendar
        // requests started above are asynchronous, so their marks may not be present yet.
        for (m in months) {
            for (d in m.days) {
                Logger.error(
                    "----",
                    "-----date::${d.date}" +
                            "---day::${d.day}" +
                            "---sign::${d.isSign().value}" +
                            "---isCurrentMonth::${d.isCurrentMonth}")
            }
        }

        // Passes false so the first summary load does not raise isLoading; the guard inside still
        // returns early if a flagged load is already running.
        getRecordData(false)
    }

    /**
     * 在列表最前面插入一个月份，并加载该月的签到数据
     */
    fun addMonth(monthStr: String) {
        // Always inserts at the front and never checks for an existing entry. Each existing index
        // shifts up by one, so a caller that tracks monthIndex must add one after each call, as
        // init does. The grid is in place before the request starts, so the callback can find it
        // by monthStr.
        months.add(0, buildCalendarMonth(monthStr))

        // Fire and forget: the response marks days later. If two entries share the same monthStr,
        // only the first one in the list is marked.
        getMonthData(monthStr)
    }

    /**
     * 构建一个月份的顶层 CalendarMonth（子元素 days 按网格补齐）
     */
    fun buildCalendarMonth(monthStr: String): CalendarMonth {
        // Throws DateTimeParseException when monthStr does not match monthFormatter.
        val yearMonth = YearMonth.parse(monthStr, monthFormatter)
        val monthStart = yearMonth.atDay(1)
        // ISO numbering runs from Monday = 1 to Sunday = 7, so startOffset is 0 to 6 and every
        // grid row begins on a Monday.
        val firstDayOfWeek = monthStart.dayOfWeek.value
        val startOffset = firstDayOfWeek - 1
        // The grid starts on the Monday on or before the 1st, so any leading cells belong to the
        // previous month.
        val gridStart = monthStart.minusDays(startOffset.toLong())
        // 计算需要的总天数，确保填满整行
        val totalCells = startOffset + yearMonth.lengthOfMonth()
        // Rows range from 4 to 6. A 28-day month starting on Monday needs exactly 4 (0 + 28 = 28).
        // A 31-day month starting on Sunday needs 6 (6 + 31 = 37, ceil(37 / 7) = 6).
        val rows = ceil(totalCells / 7.0).toInt()
        val totalDays = rows * 7

        val days = buildList {
            var date = gridStart
            repeat(totalDays) {
                // Comparing only the month number is enough because the grid covers at most 42
                // consecutive days. Leading and trailing cells therefore always carry a different
                // month number, also across a year change such as December to January.
                val inCurrentMonth = date.monthValue == yearMonth.monthValue
                // Cells outside the month are still built, with isToday and isAfterToday compared
                // against the fixed today. Their date string is the yyyy-MM-dd key that
                // getMonthData matches practised dates against.
                add(
                    CalendarDay(
                        day = date.dayOfMonth,
                        isCurrentMonth = inCurrentMonth,
                        isToday = date.isEqual(today),
                        isAfterToday = date.isAfter(today),
                        date = date.format(dateFormatter),
                    )
                )
                // plusDays rolls over month and year ends, so the walk continues into the
                // neighbouring months.
                date = date.plusDays(1)
            }
        }
        // lineCount carries the row count, so the grid height is known without dividing days.size
        // by 7.
        return CalendarMonth(
            year = yearMonth.year,
            month = yearMonth.monthValue,
            monthStr = monthStr,
            lineCount = rows,
            days = days
        )
    }

    /**
     * 加载某月的练习日期，并标记 monthStr 对应月份中已练习的日期
     */
    fun getMonthData(monthStr: String) {
        // The month is identified to the server by its first day, formatted yyyy-MM-dd.
        val queryMonth = YearMonth.parse(monthStr, monthFormatter).atDay(1)

        // kidId is read from the user provider at call time, so the request uses whichever child
        // is current when the method runs.
        val params = mapOf(
            "kidId" to Interfaces.getUserProvider().getKidId().value,
            "queryMonth" to queryMonth.format(dateFormatter),
        )

        // The tag serves both as the endpoint path passed to post and as the key in RetrofitUtil's
        // call map.
        val tag = "api/app/v1/page/record/calendar"
        val call: Call<ResponseBody> = RetrofitUtil.getApiService().post(
            tag, params
        )

        // Registers the pending call under its tag. The map holds one call per key, so a later
        // request with the same tag replaces this entry. Both callbacks remove the entry when the
        // call ends.
        RetrofitUtil.getCallMap()[tag] = call
        // Asynchronous: this method returns at once, and all state changes happen in the callbacks
        // below.
        call.enqueue(object : Callback<ResponseBody> {
            override fun onResponse(
                call: Call<ResponseBody?>,
                response: Response<ResponseBody?>
            ) {
                RetrofitUtil.getCallMap()?.remove(tag)

                // isSuccessful covers HTTP 2xx. Other statuses go to the branch at the end of
                // onResponse, and transport failures go to onFailure.
                if (response.isSuccessful) {
                    val body = response.body()
                    // A 2xx response with no body is turned into a failure response with code
                    // -1000 and the network module's string a. Any marking is decided by the check
                    // below, and then the callback returns.
                    if (body == null) {
                        val result: NetWorkResponse<MonthResData?> =
                            NetWorkResponse<MonthResData?>(
                                "-1000",
                                getString2(com.tortetra.network.R.string.a),
                                null,
                                null,
                                null,
                                null,
                                NetWorkStatus.Failure,
                                null
                            )
                        if (result.isSuccess() && result.data != null && result.data!!.practisedDates != null) {
                            // For each practised date string, every grid cell is scanned, so the
                            // cost is dates × cells. A date in a leading or trailing cell from a
                            // neighbouring month is flagged too if the server lists it. Only the
                            // first month with this monthStr is touched.
                            months.firstOrNull { it.monthStr == monthStr }?.let { month ->
                                result.data!!.practisedDates!!.forEach { d ->
                                    month.days.forEach { day ->
                                        if (d == day.date) {
                                            day.isSign().value = true
                                        }
                                    }
                                }
                                // Set only after marking inside a month that was found; if no
                                // month matches, nothing changes.
                                month.isDataLoaded = true
                            }
                        }
                        return
                    }

                    // These stay empty until a data payload is seen. The catch block uses them to
                    // tell a failure before that point from one after it.
                    var errorCode = ""
                    var errorMsg = ""
                    try {
                        // string() reads the whole body into memory and can be read only once per
                        // body. The text is therefore kept in requestBody for the optional second
                        // parse below.
                        val requestBody = body.string()
                        // 固定取值：token 异常时通知用户模块；不保留原始 data 字符串
                        val handleTokenError = true
                        // Both flags are fixed. With keepRawData false, the response is always
                        // built by the branch that passes no raw data string.
                        val keepRawData = false
                        val gson = Gson()
                        // Parses into the raw NetWorkResponse class, so data holds Gson's generic
                        // tree of maps and lists rather than MonthResData. Malformed text throws
                        // here and is handled by the catch.
                        val apiResponse: NetWorkResponse<*> =
                            gson.fromJson(
                                requestBody,
                                NetWorkResponse::class.java
                            )
                        // Every parsed response updates the shared server date, including error
                        // responses; today in this view model is not recomputed from it.
                        ServerDateStore.setServerDate(apiResponse.serverDate)
                        Logger.error(
                            "-----",
                            "---tag:::$tag---code::::" + apiResponse.code
                        )
                        // Code 1001 calls onTokenInvalid before the response is built, then
                        // returns, skipping badge and data handling.
                        if (apiResponse.code == "1001") {
                            if (handleTokenError) {
                                Interfaces.getUserProvider().onTokenInvalid()
                            }
                            val realResponse = NetWorkResponse<MonthResData?>(
                                apiResponse.code, apiResponse.msg ?: "", null, null, null, null,
                                NetWorkStatus.Failure,
                                apiResponse.serverDate
                            )
                            if (realResponse.isSuccess() && realResponse.data != null && realResponse.data!!.practisedDates != null) {
                                months.firstOrNull { it.monthStr == monthStr }
                                    ?.let { month ->
                                        realResponse.data!!.practisedDates!!.forEach { d ->
                                            month.days.forEach { day ->
                                                if (d == day.date) {
                                                    day.isSign().value = true
                                                }
                                            }
                                        }
                                        month.isDataLoaded = true
                                    }
                            }
                            return
                        } else if (tag != "api/app/v1/user/signIn") {
                            // tag here is the calendar path, so the surrounding signIn check
                            // always passes and codes 103 and 105 always reach this branch.
                            if (apiResponse.code == "103" || apiResponse.code == "105") {
                                val realResponse: NetWorkResponse<MonthResData?> =
                                    NetWorkResponse<MonthResData?>(
                                        apiResponse.code,
                                        apiResponse.msg ?: "",
                                        null,
                                        null,
                                        null,
                                        null,
                                        NetWorkStatus.Failure,
                                        apiResponse.serverDate
                                    )
                                if (realResponse.isSuccess() && realResponse.data != null && realResponse.data!!.practisedDates != null) {
                                    months.firstOrNull { it.monthStr == monthStr }
                                        ?.let { month ->
                                            realResponse.data!!.practisedDates!!.forEach { d ->
                                                month.days.forEach { day ->
                                                    if (d == day.date) {
                                                        day.isSign().value = true
                                                    }
                                                }
                                            }
                                            month.isDataLoaded = true
                                        }
                                }
                                // For 103 and 105 the provider is notified after the marking step,
                                // unlike 1001, where it is notified first.
                                if (handleTokenError) {
                                    Interfaces.getUserProvider().onTokenInvalid()
                                }
                                return
                            }
                        }
                        // 2007 calls onAccountDisabled first, then builds a failure response and
                        // returns without badge or data handling.
                        if (apiResponse.code == "2007") {
                            Interfaces.getUserProvider().onAccountDisabled()
                            val realResponse: NetWorkResponse<MonthResData?> =
                                NetWorkResponse<MonthResData?>(
                                    "2007",
                                    apiResponse.msg ?: "",
                                    null,
                                    null,
                                    null,
                                    null,
                                    NetWorkStatus.Failure,
                                    apiResponse.serverDate
                                )
                            if (realResponse.isSuccess() && realResponse.data != null && realResponse.data!!.practisedDates != null) {
                                months.firstOrNull { it.monthStr == monthStr }
                                    ?.let { month ->
                                        realResponse.data!!.practisedDates!!.forEach { d ->
                                            month.days.forEach { day ->
                                                if (d == day.date) {
                                                    day.isSign().value = true
                                                }
                                            }
                                        }
                                        month.isDataLoaded = true
                                    }
                            }
                            return
                        }

                        // 处理 extra 中的数据
                        if (apiResponse.extra != null && apiResponse.extra!!.type == "badge") {
                            //获得勋章
                            val medals = apiResponse.extra!!.data
                            // 检查 medals 是否为空或为空列表
                            if (!medals.isNullOrEmpty()) {
                                // The medal list is replaced wholesale only when the badge payload
                                // has entries; a null or empty payload leaves the existing list as
                                // it is. Badge handling runs before the data check, so it applies
                                // even when data is absent.
                                Interfaces.getUserProvider().getMedalList().clear()
                                Interfaces.getUserProvider().getMedalList()
                                    .addAll(apiResponse.extra!!.data!!)
                                // Fires only after a replacement, so listeners are not told about
                                // an unchanged list.
                                Interfaces.getUserProvider().onMedalsUpdated()
                            }
                        }

                        if (apiResponse.data != null) {
                            // Recorded before the typed conversion, so if the conversion throws,
                            // the catch reports the server's code and message instead of -1001.
                            errorMsg = apiResponse.msg ?: ""
                            errorCode = apiResponse.code ?: ""

                            // Two-step conversion: the generic tree is written back to JSON and
                            // read again with a TypeToken to get a typed MonthResData. The !!
                            // turns a null result into a NullPointerException, which the catch
                            // handles.
                            val resData: MonthResData = gson.fromJson<MonthResData>(
                                gson.toJson(apiResponse.data),
                                object : TypeToken<MonthResData>() {}.type
                            )!!
                            val realResponse: NetWorkResponse<MonthResData?>
                            if (keepRawData) {
                                // Reached only when keepRawData is true. It re-parses the full
                                // body to keep the data field as text: objects and arrays are
                                // reserialised as JSON, a primitive gives its string, and JSON
                                // null gives an empty string.
                                val jsonResponse: JsonElement = JsonParser.parseString(requestBody)
                                val jsonObject: JsonObject = jsonResponse.asJsonObject
                                val dataField: JsonElement = jsonObject.get("data")
                                val rawData: String = if (dataField.isJsonObject) {
                                    Gson().toJson(dataField.asJsonObject)
                                } else if (dataField.isJsonArray) {
                                    val jsonArray: JsonArray = dataField.asJsonArray
                                    Gson().toJson(jsonArray)
                                } else if (dataField.isJsonPrimitive) {
                                    dataField.asString
                                } else if (dataField.isJsonNull) {
                                    ""
                                } else {
                                    ""
                                }
                                realResponse = NetWorkResponse<MonthResData?>(
                                    apiResponse.code ?: "-1000",
                                    apiResponse.msg ?: "",
                                    resData,
                                    null,
                                    null,
                                    rawData,
                                    NetWorkStatus.Success,
                                    apiResponse.serverDate
                                )
                            } else {
                                // The code falls back to -1000 when the server omits it. The
                                // status is Success because a data payload was present.
                                realResponse = NetWorkResponse<MonthResData?>(
                                    apiResponse.code ?: "-1000",
                                    apiResponse.msg ?: "",
                                    resData,
                                    null,
                                    null,
                                    null,
                                    NetWorkStatus.Success,
                                    apiResponse.serverDate
                                )
                            }
                            // Same marking step as above, now with the typed practisedDates from
                            // this response.
                            if (realResponse.isSuccess() && realResponse.data != null && realResponse.data!!.practisedDates != null) {
                                months.firstOrNull { it.monthStr == monthStr }
                                    ?.let { month ->
                                        realResponse.data!!.practisedDates!!.forEach { d ->
                                            month.days.forEach { day ->
                                                if (d == day.date) {
                                                    day.isSign().value = true
                                                }
                                            }
                                        }
                                        month.isDataLoaded = true
                                    }
                            }
                        } else {
                            // No data payload: the response is built with status Success but no
                            // typed data, so whether marking runs is left to what isSuccess() and
                            // data report for it.
                            val realResponse: NetWorkResponse<MonthResData?> =
                                NetWorkResponse<MonthResData?>(
                                    apiResponse.code ?: "-1000",
                                    apiResponse.msg ?: "",
                                    null,
                                    null,
                                    null,
                                    null,
                                    NetWorkStatus.Success,
                                    apiResponse.serverDate
                                )
                            if (realResponse.isSuccess() && realResponse.data != null && realResponse.data!!.practisedDates != null) {
                                months.firstOrNull { it.monthStr == monthStr }
                                    ?.let { month ->
                                        realResponse.data!!.practisedDates!!.forEach { d ->
                                            month.days.forEach { day ->
                                                if (d == day.date) {
                                                    day.isSign().value = true
                                                }
                                            }
                                        }
                                        month.isDataLoaded = true
                                    }
                            }
                        }
                    } catch (jsonEx: Exception) {
                        // The catch covers reading the body, every JSON step, the ServerDateStore
                        // and user-provider calls, and the typed conversion. All of these are
                        // logged under the RetrofitUtil tag.
                        Logger.error(
                            "RetrofitUtil",
                            jsonEx.message ?: ""
                        )
                        // Example: malformed JSON fails before any code is recorded, which gives
                        // -1001 with string a. A conversion that fails after a payload was seen
                        // gives the server's own code and message.
                        val realResponse: NetWorkResponse<MonthResData?> =
                            NetWorkResponse<MonthResData?>(
                                errorCode.ifEmpty { "-1001" },
                                errorMsg.ifEmpty { getString2(com.tortetra.network.R.string.a) },
                                null,
                                null,
                                null,
                                null,
                                NetWorkStatus.Failure,
                                null
                            )
                        if (realResponse.isSuccess() && realResponse.data != null && realResponse.data!!.practisedDates != null) {
                            months.firstOrNull { it.monthStr == monthStr }
                                ?.let { month ->
                                    realResponse.data!!.practisedDates!!.forEach { d ->
                                        month.days.forEach { day ->
                                            if (d == day.date) {
                                                day.isSign().value = true
                                            }
                                        }
                                    }
                                    month.isDataLoaded = true
                                }
                        }
                    }
                } else {
                    // Non-2xx: the HTTP status becomes the code, so 500 becomes "500", and the
                    // HTTP reason phrase becomes the message.
                    val realResponse: NetWorkResponse<MonthResData?> =
                        NetWorkResponse<MonthResData?>(
                            response.code().toString(),
                            response.message() ?: "",
                            null,
                            null,
                            null,
                            null,
                            NetWorkStatus.Failure,
                            null
                        )
                    if (realResponse.isSuccess() && realResponse.data != null && realResponse.data!!.practisedDates != null) {
                        months.firstOrNull { it.monthStr == monthStr }?.let { month ->
                            realResponse.data!!.practisedDates!!.forEach { d ->
                                month.days.forEach { day ->
                                    if (d == day.date) {
                                        day.isSign().value = true
                                    }
                                }
                            }
                            month.isDataLoaded = true
                        }
                    }
                }
            }

            // Called for transport errors and for cancelled calls. It removes the call-map entry
            // and builds a -1000 failure with string a.
            override fun onFailure(call: Call<ResponseBody?>, t: Throwable) {
                RetrofitUtil.getCallMap()?.remove(tag)
                val realResponse: NetWorkResponse<MonthResData?> =
                    NetWorkResponse<MonthResData?>(
                        "-1000",
                        getString2(com.tortetra.network.R.string.a),
                        null,
                        null,
                        null,
                        null,
                        NetWorkStatus.Failure,
                        null
                    )
                if (realResponse.isSuccess() && realResponse.data != null && realResponse.data!!.practisedDates != null) {
                    months.firstOrNull { it.monthStr == monthStr }?.let { month ->
                        realResponse.data!!.practisedDates!!.forEach { d ->
                            month.days.forEach { day ->
                                if (d == day.date) {
                                    day.isSign().value = true
                                }
                            }
                        }
                        month.isDataLoaded = true
                    }
                }
            }
        })
    }


    /**
     * 格式化上一个月的月份字符串
     */
    fun formatPreviousMonth(currentMonthStr: String): String {
        // The month arithmetic is done by hand; parsing throws if the input is not in
        // monthFormatter form.
        val currentYearMonth = YearMonth.parse(currentMonthStr, monthFormatter)
        // prevYear and prevMon hold the input's own year and month; the subtraction happens in the
        // branches below.
        val prevYear = currentYearMonth.year
        val prevMon = currentYearMonth.monthValue
        // Worked example: month 5 of year Y gives year Y, month 4, while month 1 of year Y wraps
        // to year Y − 1, month 12.
        return if (prevMon > 1) {
            // The text comes from resource E9. init passes it to addMonth, which parses it with
            // monthFormatter, so that resource must produce text matching the same pattern.
            getString2(R.string.E9, prevYear, prevMon - 1)
        } else {
            getString2(R.string.E9, prevYear - 1, 12)
        }
    }

    /**
     * 加载练习记录数据
     */
    fun getRecordData(needLoading: Boolean = true) {
        // Returns early while a flagged load is running. A call with needLoading false does not
        // raise the flag, so it does not block a later call, and two loads can then run at once,
        // with the counters ending up as the later response writes them.
        if (isLoading.value) return
        if (needLoading) {
            this.isLoading.value = true
        }

        // Only kidId is sent, so the summary is not tied to any month in the calendar.
        val params = mapOf("kidId" to Interfaces.getUserProvider().getKidId().value)

        val tag = "api/app/v1/page/study/record"

        val call: Call<ResponseBody> = RetrofitUtil.getApiService().post(
            tag, params
        )

        // Same call-map rule as the calendar request: one entry per tag, removed by either
        // callback.
        RetrofitUtil.getCallMap()[tag] = call
        call.enqueue(object : Callback<ResponseBody> {
            override fun onResponse(
                call: Call<ResponseBody?>,
                response: Response<ResponseBody?>
            ) {
                RetrofitUtil.getCallMap()?.remove(tag)

                // The branches below match getMonthData's pipeline step for step, but each one
                // ends by writing the counters or isError and lowering isLoading.
                if (response.isSuccessful) {
                    val body = response.body()
                    // An empty 2xx body is turned into the same -1000 failure as in the calendar
                    // callback; here that sets isError and lowers isLoading before returning.
                    if (body == null) {
                        val result: NetWorkResponse<RecordResData?> =
                            NetWorkResponse<RecordResData?>(
                                "-1000",
                                getString2(com.tortetra.network.R.string.a),
                                null,
                                null,
                                null,
                                null,
                                NetWorkStatus.Failure,
                                null
                            )
                        if (result.isSuccess() && result.data != null) {
                            val data: RecordResData? = result.data
                            if (data != null) {
                                // Null fields become 0, which also replaces the initial -1 of
                                // continueDays.
                                continueDays.intValue = data.continueDays ?: 0
                                mathCorrectRate.intValue = data.mathCorrectRate ?: 0
                                chineseCharCount.intValue = data.chineseCharCount ?: 0
                                englishWordCount.intValue = data.englishWordCount ?: 0
                            }
                        } else {
                            isError.value = true
                        }
                        // Every exit path of this callback and of onFailure lowers isLoading, so a
                        // load that raised it always releases it for the next getRecordData call.
                        isLoading.value = false
                        return
                    }

                    var errorCode = ""
                    var errorMsg = ""
                    try {
                        // Same parse pipeline as getMonthData, with RecordResData as the typed
                        // target.
                        val requestBody = body.string()
                        // 固定取值：token 异常时通知用户模块；不保留原始 data 字符串
                        val handleTokenError = true
                        val keepRawData = false
                        val gson = Gson()
                        val apiResponse: NetWorkResponse<*> =
                            gson.fromJson(
                                requestBody,
                                NetWorkResponse::class.java
                            )
                        // As in the calendar callback, every parsed response updates the shared
                        // server date.
                        ServerDateStore.setServerDate(apiResponse.serverDate)
                        Logger.error(
                            "-----",
                            "---tag:::$tag---code::::" + apiResponse.code
                        )
                        if (apiResponse.code == "1001") {
                            if (handleTokenError) {
                                // As in the calendar callback, 1001 calls onTokenInvalid first,
                                // then writes the failure state and returns before badge handling.
                                Interfaces.getUserProvider().onTokenInvalid()
                            }
                            val realResponse = NetWorkResponse<RecordResData?>(
                                apiResponse.code, apiResponse.msg ?: "", null, null, null, null,
                                NetWorkStatus.Failure,
                                apiResponse.serverDate
                            )
                            if (realResponse.isSuccess() && realResponse.data != null) {
                                val data: RecordResData? = realResponse.data
                                if (data != null) {
                                    continueDays.intValue = data.continueDays ?: 0
                                    mathCorrectRate.intValue = data.mathCorrectRate ?: 0
                                    chineseCharCount.intValue = data.chineseCharCount ?: 0
                                    englishWordCount.intValue = data.englishWordCount ?: 0
                                }
                            } else {
                                isError.value = true
                            }
                            isLoading.value = false
                            return
                        } else if (tag != "api/app/v1/user/signIn") {
                            if (apiResponse.code == "103" || apiResponse.code == "105") {
                                val realResponse: NetWorkResponse<RecordResData?> =
                                    NetWorkResponse<RecordResData?>(
                                        apiResponse.code,
                                        apiResponse.msg ?: "",
                                        null,
                                        null,
                                        null,
                                        null,
                                        NetWorkStatus.Failure,
                                        apiResponse.serverDate
                                    )
                                if (realResponse.isSuccess() && realResponse.data != null) {
                                    val data: RecordResData? = realResponse.data
                                    if (data != null) {
                                        continueDays.intValue = data.continueDays ?: 0
                                        mathCorrectRate.intValue = data.mathCorrectRate ?: 0
                                        chineseCharCount.intValue = data.chineseCharCount ?: 0
                                        englishWordCount.intValue = data.englishWordCount ?: 0
                                    }
                                } else {
                                    isError.value = true
                                }
                                isLoading.value = false
                                // For 103 and 105, isLoading is lowered before onTokenInvalid
                                // runs, so the screen has left its loading state when the provider
                                // reacts.
                                if (handleTokenError) {
                                    Interfaces.getUserProvider().onTokenInvalid()
                                }
                                return
                            }
                        }
                        if (apiResponse.code == "2007") {
                            // onAccountDisabled runs before the error state is written.
                            Interfaces.getUserProvider().onAccountDisabled()
                            val realResponse: NetWorkResponse<RecordResData?> =
                                NetWorkResponse<RecordResData?>(
                                    "2007",
                                    apiResponse.msg ?: "",
                                    null,
                                    null,
                                    null,
                                    null,
                                    NetWorkStatus.Failure,
                                    apiResponse.serverDate
                                )
                            if (realResponse.isSuccess() && realResponse.data != null) {
                                val data: RecordResData? = realResponse.data
                                if (data != null) {
                                    continueDays.intValue = data.continueDays ?: 0
                                    mathCorrectRate.intValue = data.mathCorrectRate ?: 0
                                    chineseCharCount.intValue = data.chineseCharCount ?: 0
                                    englishWordCount.intValue = data.englishWordCount ?: 0
                                }
                            } else {
                                isError.value = true
                            }
                            isLoading.value = false
                            return
                        }

                        // 处理 extra 中的数据
                        if (apiResponse.extra != null && apiResponse.extra!!.type == "badge") {
                            //获得勋章
                            val medals = apiResponse.extra!!.data
                            // 检查 medals 是否为空或为空列表
                            if (!medals.isNullOrEmpty()) {
                                // Badge handling matches the calendar callback. Whichever of the
                                // three responses started by init arrives last with a non-empty
                                // badge list decides the medal list.
                                Interfaces.getUserProvider().getMedalList().clear()
                                Interfaces.getUserProvider().getMedalList()
                                    .addAll(apiResponse.extra!!.data!!)
                                Interfaces.getUserProvider().onMedalsUpdated()
                            }
                        }

                        if (apiResponse.data != null) {
                            errorMsg = apiResponse.msg ?: ""
                            // errorCode and errorMsg are captured here for the catch block, as in
                            // getMonthData.
                            errorCode = apiResponse.code ?: ""

                            // Same write-and-reparse conversion as for MonthResData; a null result
                            // becomes a NullPointerException, which is caught below.
                            val resData: RecordResData = gson.fromJson<RecordResData>(
                                gson.toJson(apiResponse.data),
                                object : TypeToken<RecordResData>() {}.type
                            )!!
                            val realResponse: NetWorkResponse<RecordResData?>
                            if (keepRawData) {
                                val jsonResponse: JsonElement = JsonParser.parseString(requestBody)
                                val jsonObject: JsonObject = jsonResponse.asJsonObject
                                val dataField: JsonElement = jsonObject.get("data")
                                val rawData: String = if (dataField.isJsonObject) {
                                    Gson().toJson(dataField.asJsonObject)
                                } else if (dataField.isJsonArray) {
                                    val jsonArray: JsonArray = dataField.asJsonArray
                                    Gson().toJson(jsonArray)
                                } else if (dataField.isJsonPrimitive) {
                                    dataField.asString
                                } else if (dataField.isJsonNull) {
                                    ""
                                } else {
                                    ""
                                }
                                realResponse = NetWorkResponse<RecordResData?>(
                                    apiResponse.code ?: "-1000",
                                    apiResponse.msg ?: "",
                                    resData,
                                    null,
                                    null,
                                    rawData,
                                    NetWorkStatus.Success,
                                    apiResponse.serverDate
                                )
                            } else {
                                realResponse = NetWorkResponse<RecordResData?>(
                                    apiResponse.code ?: "-1000",
                                    apiResponse.msg ?: "",
                                    resData,
                                    null,
                                    null,
                                    null,
                                    NetWorkStatus.Success,
                                    apiResponse.serverDate
                                )
                            }
                            // A response that passes the success check and carries typed data
                            // writes all four counters; anything else sets isError.
                            if (realResponse.isSuccess() && realResponse.data != null) {
                                val data: RecordResData? = realResponse.data
                                if (data != null) {
                                    continueDays.intValue = data.continueDays ?: 0
                                    mathCorrectRate.intValue = data.mathCorrectRate ?: 0
                                    chineseCharCount.intValue = data.chineseCharCount ?: 0
                                    englishWordCount.intValue = data.englishWordCount ?: 0
                                }
                            } else {
                                isError.value = true
                            }
                            isLoading.value = false
                        } else {
                            // Without a data payload, whether the counters change or isError is
                            // set depends on what isSuccess() and data report for a response built
                            // with no typed data.
                            val realResponse: NetWorkResponse<RecordResData?> =
                                NetWorkResponse<RecordResData?>(
                                    apiResponse.code ?: "-1000",
                                    apiResponse.msg ?: "",
                                    null,
                                    null,
                                    null,
                                    null,
                                    NetWorkStatus.Success,
                                    apiResponse.serverDate
                                )
                            if (realResponse.isSuccess() && realResponse.data != null) {
                                val data: RecordResData? = realResponse.data
                                if (data != null) {
                                    continueDays.intValue = data.continueDays ?: 0
                                    mathCorrectRate.intValue = data.mathCorrectRate ?: 0
                                    chineseCharCount.intValue = data.chineseCharCount ?: 0
                                    englishWordCount.intValue = data.englishWordCount ?: 0
                                }
                            } else {
                                isError.value = true
                            }
                            isLoading.value = false
                        }
                    } catch (jsonEx: Exception) {
                        // Any exception while reading, parsing or converting ends here. The
                        // failure response built below decides between counters and isError, and
                        // isLoading is lowered either way.
                        Logger.error(
                            "RetrofitUtil",
                            jsonEx.message ?: ""
                        )
                        val realResponse: NetWorkResponse<RecordResData?> =
                            NetWorkResponse<RecordResData?>(
                                errorCode.ifEmpty { "-1001" },
                                errorMsg.ifEmpty { getString2(com.tortetra.network.R.string.a) },
                                null,
                                null,
                                null,
                                null,
                                NetWorkStatus.Failure,
                                null
                            )
                        if (realResponse.isSuccess() && realResponse.data != null) {
                            val data: RecordResData? = realResponse.data
                            if (data != null) {
                                continueDays.intValue = data.continueDays ?: 0
                                mathCorrectRate.intValue = data.mathCorrectRate ?: 0
                                chineseCharCount.intValue = data.chineseCharCount ?: 0
                                englishWordCount.intValue = data.englishWordCount ?: 0
                            }
                        } else {
                            isError.value = true
                        }
                        isLoading.value = false
                    }
                } else {
                    // HTTP status and reason phrase become code and message, as in the calendar
                    // callback.
                    val realResponse: NetWorkResponse<RecordResData?> =
                        NetWorkResponse<RecordResData?>(
                            response.code().toString(),
                            response.message() ?: "",
                            null,
                            null,
                            null,
                            null,
                            NetWorkStatus.Failure,
                            null
                        )
                    if (realResponse.isSuccess() && realResponse.data != null) {
                        val data: RecordResData? = realResponse.data
                        if (data != null) {
                            continueDays.intValue = data.continueDays ?: 0
                            mathCorrectRate.intValue = data.mathCorrectRate ?: 0
                            chineseCharCount.intValue = data.chineseCharCount ?: 0
                            englishWordCount.intValue = data.englishWordCount ?: 0
                        }
                    } else {
                        isError.value = true
                    }
                    isLoading.value = false
                }
            }

            // Transport failure or cancellation: removes the call-map entry, then writes isError
            // from the -1000 failure response and lowers isLoading.
            override fun onFailure(call: Call<ResponseBody?>, t: Throwable) {
                RetrofitUtil.getCallMap()?.remove(tag)
                val realResponse: NetWorkResponse<RecordResData?> =
                    NetWorkResponse<RecordResData?>(
                        "-1000",
                        getString2(com.tortetra.network.R.string.a),
                        null,
                        null,
                        null,
                        null,
                        NetWorkStatus.Failure,
                        null
                    )
                if (realResponse.isSuccess() && realResponse.data != null) {
                    val data: RecordResData? = realResponse.data
                    if (data != null) {
                        continueDays.intValue = data.continueDays ?: 0
                        mathCorrectRate.intValue = data.mathCorrectRate ?: 0
                        chineseCharCount.intValue = data.chineseCharCount ?: 0
                        englishWordCount.intValue = data.englishWordCount ?: 0
                    }
                } else {
                    isError.value = true
                }
                isLoading.value = false
            }
        })
    }
}
