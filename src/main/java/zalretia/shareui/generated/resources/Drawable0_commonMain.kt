/*
 * Declares one lazily built drawable handle for each image file under the shared resource root,
 * then registers those handles in a map supplied by the caller, keyed by bare name. Each property
 * pairs an id of the form "drawable:<name>" with exactly one file variant, so a lookup through the
 * Compose resources runtime always lands on that one file. No handle is created until its property
 * is first read. Calling the collect function at the bottom reads every property, so it builds all
 * of them in one pass. The file-level opt-in is needed because the library marks the
 * DrawableResource and ResourceItem constructors and the hash annotation as internal API.
 */
@file:OptIn(InternalResourceApi::class)

package zalretia.shareui.generated.resources

import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.ResourceContentHash
import org.jetbrains.compose.resources.ResourceItem

/**
 * This is the root shared by every path below. A full path is this prefix plus "drawable/" plus
 * the file name, for example
 * "composeResources/zalretia.shareui.generated.resources/drawable/share_ui_ic_back.webp". If the
 * package or the resource directory moves, this string must move with it, or every entry points at
 * a file that is not there.
 */
private const val MD: String = "composeResources/zalretia.shareui.generated.resources/"

/**
 * The hash annotation stays attached to the property, and no code in this file reads it. `by lazy`
 * uses Kotlin's default synchronized mode, so even when two threads read the property for the
 * first time together, only one DrawableResource is built, and every later read returns that same
 * cached instance.
 */
@ResourceContentHash(hash = -23207860)
internal val Res.drawable.share_ui_create_plan_done_bg: DrawableResource by lazy {
      // The id is the "drawable:" prefix plus the property name, for example
      // "drawable:share_ui_create_plan_done_bg". The map key registered at the bottom leaves the
      // prefix off, so the id and the key are different strings and a lookup with one will not
      // find the other.
      DrawableResource("drawable:share_ui_create_plan_done_bg", setOf(
        ResourceItem(setOf(), "${MD}drawable/share_ui_create_plan_done_bg.webp", -1, -1),
    ))
}

@ResourceContentHash(hash = 547212550)
internal val Res.drawable.share_ui_create_plan_header: DrawableResource by lazy {
      // In each ResourceItem the first argument is an empty qualifier set, so this single variant
      // carries no language, theme or density condition and is the only candidate in every
      // environment. The two -1 arguments are the offset and the size, and they tell the resource
      // reader to read the whole file rather than a byte range inside it.
      DrawableResource("drawable:share_ui_create_plan_header", setOf(
        ResourceItem(setOf(), "${MD}drawable/share_ui_create_plan_header.webp", -1, -1),
    ))
}

@ResourceContentHash(hash = 432116026)
internal val Res.drawable.share_ui_create_plan_selected: DrawableResource by lazy {
      // The selected and unselected images are two separate resources with separate files. A
      // caller switches state by reading the other property, and once both have been read, both
      // instances stay cached.
      DrawableResource("drawable:share_ui_create_plan_selected", setOf(
        ResourceItem(setOf(), "${MD}drawable/share_ui_create_plan_selected.webp", -1, -1),
    ))
}

@ResourceContentHash(hash = 398683408)
internal val Res.drawable.share_ui_create_plan_unselected: DrawableResource by lazy {
      DrawableResource("drawable:share_ui_create_plan_unselected", setOf(
        ResourceItem(setOf(), "${MD}drawable/share_ui_create_plan_unselected.webp", -1, -1),
    ))
}

@ResourceContentHash(hash = -1989626699)
internal val Res.drawable.share_ui_hrw_pro_bar: DrawableResource by lazy {
      DrawableResource("drawable:share_ui_hrw_pro_bar", setOf(
        ResourceItem(setOf(), "${MD}drawable/share_ui_hrw_pro_bar.webp", -1, -1),
    ))
}

/**
 * The name "share_ui_ic_alerm" appears verbatim in the property, the id, the file path and the map
 * key below, and all four must stay identical. For example, renaming the file on disk to
 * share_ui_ic_alarm.webp without changing this path leaves the handle pointing at a file that does
 * not exist.
 */
@ResourceContentHash(hash = 1433778173)
internal val Res.drawable.share_ui_ic_alerm: DrawableResource by lazy {
      DrawableResource("drawable:share_ui_ic_alerm", setOf(
        ResourceItem(setOf(), "${MD}drawable/share_ui_ic_alerm.webp", -1, -1),
    ))
}

@ResourceContentHash(hash = 613535943)
internal val Res.drawable.share_ui_ic_arrow_down: DrawableResource by lazy {
      // This entry and the next two point at .png files, while most of their neighbours use .webp.
      // The extension is part of the path string, so converting the image to another format also
      // means editing this path, for example from share_ui_ic_arrow_down.png to
      // share_ui_ic_arrow_down.webp.
      DrawableResource("drawable:share_ui_ic_arrow_down", setOf(
        ResourceItem(setOf(), "${MD}drawable/share_ui_ic_arrow_down.png", -1, -1),
    ))
}

@ResourceContentHash(hash = 574573877)
internal val Res.drawable.share_ui_ic_arrow_right_gray: DrawableResource by lazy {
      DrawableResource("drawable:share_ui_ic_arrow_right_gray", setOf(
        ResourceItem(setOf(), "${MD}drawable/share_ui_ic_arrow_right_gray.png", -1, -1),
    ))
}

@ResourceContentHash(hash = -105186653)
internal val Res.drawable.share_ui_ic_arrow_up: DrawableResource by lazy {
      DrawableResource("drawable:share_ui_ic_arrow_up", setOf(
        ResourceItem(setOf(), "${MD}drawable/share_ui_ic_arrow_up.png", -1, -1),
    ))
}

@ResourceContentHash(hash = -1259181460)
internal val Res.drawable.share_ui_ic_back: DrawableResource by lazy {
      DrawableResource("drawable:share_ui_ic_back", setOf(
        ResourceItem(setOf(), "${MD}drawable/share_ui_ic_back.webp", -1, -1),
    ))
}

@ResourceContentHash(hash = -485898393)
internal val Res.drawable.share_ui_ic_charactor_dout_simple: DrawableResource by lazy {
      DrawableResource("drawable:share_ui_ic_charactor_dout_simple", setOf(
        ResourceItem(setOf(), "${MD}drawable/share_ui_ic_charactor_dout_simple.webp", -1, -1),
    ))
}

@ResourceContentHash(hash = 587753856)
internal val Res.drawable.share_ui_ic_charactor_dout_simple_small: DrawableResource by lazy {
      // The plain and "_small" variants are separate properties, not density-qualified versions of
      // one resource. Both have empty qualifier sets, so the runtime never chooses between them,
      // and the caller picks the size by choosing which property to read.
      DrawableResource("drawable:share_ui_ic_charactor_dout_simple_small", setOf(
        ResourceItem(setOf(), "${MD}drawable/share_ui_ic_charactor_dout_simple_small.webp", -1, -1),
    ))
}

@ResourceContentHash(hash = 357283935)
internal val Res.drawable.share_ui_ic_close_x: DrawableResource by lazy {
      DrawableResource("drawable:share_ui_ic_close_x", setOf(
        ResourceItem(setOf(), "${MD}drawable/share_ui_ic_close_x.webp", -1, -1),
    ))
}

@ResourceContentHash(hash = -1886424514)
internal val Res.drawable.share_ui_ic_close_x_white: DrawableResource by lazy {
      DrawableResource("drawable:share_ui_ic_close_x_white", setOf(
        ResourceItem(setOf(), "${MD}drawable/share_ui_ic_close_x_white.webp", -1, -1),
    ))
}

@ResourceContentHash(hash = 2146405923)
internal val Res.drawable.share_ui_ic_del: DrawableResource by lazy {
      DrawableResource("drawable:share_ui_ic_del", setOf(
        ResourceItem(setOf(), "${MD}drawable/share_ui_ic_del.webp", -1, -1),
    ))
}

@ResourceContentHash(hash = 46021459)
internal val Res.drawable.share_ui_ic_delete_round: DrawableResource by lazy {
      DrawableResource("drawable:share_ui_ic_delete_round", setOf(
        ResourceItem(setOf(), "${MD}drawable/share_ui_ic_delete_round.webp", -1, -1),
    ))
}

@ResourceContentHash(hash = -535656315)
internal val Res.drawable.share_ui_ic_err_book_down_arrow: DrawableResource by lazy {
      DrawableResource("drawable:share_ui_ic_err_book_down_arrow", setOf(
        ResourceItem(setOf(), "${MD}drawable/share_ui_ic_err_book_down_arrow.webp", -1, -1),
    ))
}

@ResourceContentHash(hash = -22715606)
internal val Res.drawable.share_ui_ic_err_book_top_bg: DrawableResource by lazy {
      DrawableResource("drawable:share_ui_ic_err_book_top_bg", setOf(
        ResourceItem(setOf(), "${MD}drawable/share_ui_ic_err_book_top_bg.webp", -1, -1),
    ))
}

@ResourceContentHash(hash = -1985218650)
internal val Res.drawable.share_ui_ic_err_book_up_arrow: DrawableResource by lazy {
      DrawableResource("drawable:share_ui_ic_err_book_up_arrow", setOf(
        ResourceItem(setOf(), "${MD}drawable/share_ui_ic_err_book_up_arrow.webp", -1, -1),
    ))
}

@ResourceContentHash(hash = 1899704034)
internal val Res.drawable.share_ui_ic_loading_error: DrawableResource by lazy {
      // Like every other entry in this file, this one resolves to a single fixed path. If the file
      // is missing, nothing here notices until the resource is actually loaded.
      DrawableResource("drawable:share_ui_ic_loading_error", setOf(
        ResourceItem(setOf(), "${MD}drawable/share_ui_ic_loading_error.webp", -1, -1),
    ))
}

@ResourceContentHash(hash = 1013272998)
internal val Res.drawable.share_ui_ic_plan_daily_cn_bg: DrawableResource by lazy {
      // The three daily plan backgrounds (cn, eng, math) are independent properties with no shared
      // code. Adding another subject means adding a new property here and a matching put in the
      // collect function.
      DrawableResource("drawable:share_ui_ic_plan_daily_cn_bg", setOf(
        ResourceItem(setOf(), "${MD}drawable/share_ui_ic_plan_daily_cn_bg.webp", -1, -1),
    ))
}

@ResourceContentHash(hash = 1386281297)
internal val Res.drawable.share_ui_ic_plan_daily_eng_bg: DrawableResource by lazy {
      DrawableResource("drawable:share_ui_ic_plan_daily_eng_bg", setOf(
        ResourceItem(setOf(), "${MD}drawable/share_ui_ic_plan_daily_eng_bg.webp", -1, -1),
    ))
}

@ResourceContentHash(hash = 674221661)
internal val Res.drawable.share_ui_ic_plan_daily_math_bg: DrawableResource by lazy {
      DrawableResource("drawable:share_ui_ic_plan_daily_math_bg", setOf(
        ResourceItem(setOf(), "${MD}drawable/share_ui_ic_plan_daily_math_bg.webp", -1, -1),
    ))
}

@ResourceContentHash(hash = -1242204551)
internal val Res.drawable.share_ui_ic_plan_status_done: DrawableResource by lazy {
      // The four plan status icons (done, pause, running, stop) are unrelated properties. Nothing
      // in this file maps a status value to an icon; whoever draws the status reads the property
      // it wants.
      DrawableResource("drawable:share_ui_ic_plan_status_done", setOf(
        ResourceItem(setOf(), "${MD}drawable/share_ui_ic_plan_status_done.webp", -1, -1),
    ))
}

@ResourceContentHash(hash = -688222179)
internal val Res.drawable.share_ui_ic_plan_status_pause: DrawableResource by lazy {
      DrawableResource("drawable:share_ui_ic_plan_status_pause", setOf(
        ResourceItem(setOf(), "${MD}drawable/share_ui_ic_plan_status_pause.webp", -1, -1),
    ))
}

@ResourceContentHash(hash = 2071384876)
internal val Res.drawable.share_ui_ic_plan_status_running: DrawableResource by lazy {
      DrawableResource("drawable:share_ui_ic_plan_status_running", setOf(
        ResourceItem(setOf(), "${MD}drawable/share_ui_ic_plan_status_running.webp", -1, -1),
    ))
}

@ResourceContentHash(hash = -98185867)
internal val Res.drawable.share_ui_ic_plan_status_stop: DrawableResource by lazy {
      DrawableResource("drawable:share_ui_ic_plan_status_stop", setOf(
        ResourceItem(setOf(), "${MD}drawable/share_ui_ic_plan_status_stop.webp", -1, -1),
    ))
}

@ResourceContentHash(hash = -959460657)
internal val Res.drawable.share_ui_ic_practice_record_calendar_next: DrawableResource by lazy {
      // The three practice record calendar icons (next, pos, pre) all point at .png files, so
      // their paths end in ".png", not ".webp". Changing any of these images to webp means editing
      // its path string as well.
      DrawableResource("drawable:share_ui_ic_practice_record_calendar_next", setOf(
        ResourceItem(setOf(), "${MD}drawable/share_ui_ic_practice_record_calendar_next.png", -1, -1),
    ))
}

@ResourceContentHash(hash = 99214842)
internal val Res.drawable.share_ui_ic_practice_record_calendar_pos: DrawableResource by lazy {
      DrawableResource("drawable:share_ui_ic_practice_record_calendar_pos", setOf(
        ResourceItem(setOf(), "${MD}drawable/share_ui_ic_practice_record_calendar_pos.png", -1, -1),
    ))
}

@ResourceContentHash(hash = -1277970024)
internal val Res.drawable.share_ui_ic_practice_record_calendar_pre: DrawableResource by lazy {
      DrawableResource("drawable:share_ui_ic_practice_record_calendar_pre", setOf(
        ResourceItem(setOf(), "${MD}drawable/share_ui_ic_practice_record_calendar_pre.png", -1, -1),
    ))
}

@ResourceContentHash(hash = 1295462073)
internal val Res.drawable.share_ui_ic_practice_wrong_mark: DrawableResource by lazy {
      DrawableResource("drawable:share_ui_ic_practice_wrong_mark", setOf(
        ResourceItem(setOf(), "${MD}drawable/share_ui_ic_practice_wrong_mark.webp", -1, -1),
    ))
}

@ResourceContentHash(hash = -1847043089)
internal val Res.drawable.share_ui_ic_record_selected: DrawableResource by lazy {
      DrawableResource("drawable:share_ui_ic_record_selected", setOf(
        ResourceItem(setOf(), "${MD}drawable/share_ui_ic_record_selected.webp", -1, -1),
    ))
}

@ResourceContentHash(hash = -1488019055)
internal val Res.drawable.share_ui_ic_speaker: DrawableResource by lazy {
      DrawableResource("drawable:share_ui_ic_speaker", setOf(
        ResourceItem(setOf(), "${MD}drawable/share_ui_ic_speaker.webp", -1, -1),
    ))
}

@ResourceContentHash(hash = 1267475077)
internal val Res.drawable.share_ui_ic_vip: DrawableResource by lazy {
      DrawableResource("drawable:share_ui_ic_vip", setOf(
        ResourceItem(setOf(), "${MD}drawable/share_ui_ic_vip.webp", -1, -1),
    ))
}

@ResourceContentHash(hash = -1750536093)
internal val Res.drawable.share_ui_img_place_holder_1_1: DrawableResource by lazy {
      // The name ends in "1_1", but nothing in this file records or enforces a width or height.
      // The ResourceItem passes -1 for both offset and size, and neither of those is a dimension.
      DrawableResource("drawable:share_ui_img_place_holder_1_1", setOf(
        ResourceItem(setOf(), "${MD}drawable/share_ui_img_place_holder_1_1.webp", -1, -1),
    ))
}

@ResourceContentHash(hash = 153114637)
internal val Res.drawable.share_ui_loading_img_0: DrawableResource by lazy {
      // The loading frames share_ui_loading_img_0 through share_ui_loading_img_20 are 21 separate
      // handles, not one animated resource. Each frame is built lazily on its own, so stepping
      // through the sequence builds each frame's handle the first time that frame is read.
      DrawableResource("drawable:share_ui_loading_img_0", setOf(
        ResourceItem(setOf(), "${MD}drawable/share_ui_loading_img_0.png", -1, -1),
    ))
}

@ResourceContentHash(hash = 978131668)
internal val Res.drawable.share_ui_loading_img_1: DrawableResource by lazy {
      DrawableResource("drawable:share_ui_loading_img_1", setOf(
        ResourceItem(setOf(), "${MD}drawable/share_ui_loading_img_1.png", -1, -1),
    ))
}

@ResourceContentHash(hash = -1558916222)
internal val Res.drawable.share_ui_loading_img_10: DrawableResource by lazy {
      // Frames are declared in string order of their names, not numeric order, so _10 through _19
      // come right after _1, and _2 comes later. The declaration order has no effect, because each
      // property is reached by its name.
      DrawableResource("drawable:share_ui_loading_img_10", setOf(
        ResourceItem(setOf(), "${MD}drawable/share_ui_loading_img_10.png", -1, -1),
    ))
}

@ResourceContentHash(hash = 1886741881)
internal val Res.drawable.share_ui_loading_img_11: DrawableResource by lazy {
      DrawableResource("drawable:share_ui_loading_img_11", setOf(
        ResourceItem(setOf(), "${MD}drawable/share_ui_loading_img_11.png", -1, -1),
    ))
}

@ResourceContentHash(hash = 632064999)
internal val Res.drawable.share_ui_loading_img_12: DrawableResource by lazy {
      DrawableResource("drawable:share_ui_loading_img_12", setOf(
        ResourceItem(setOf(), "${MD}drawable/share_ui_loading_img_12.png", -1, -1),
    ))
}

@ResourceContentHash(hash = 1370995127)
internal val Res.drawable.share_ui_loading_img_13: DrawableResource by lazy {
      DrawableResource("drawable:share_ui_loading_img_13", setOf(
        ResourceItem(setOf(), "${MD}drawable/share_ui_loading_img_13.png", -1, -1),
    ))
}

@ResourceContentHash(hash = -1779957963)
internal val Res.drawable.share_ui_loading_img_14: DrawableResource by lazy {
      DrawableResource("drawable:share_ui_loading_img_14", setOf(
        ResourceItem(setOf(), "${MD}drawable/share_ui_loading_img_14.png", -1, -1),
    ))
}

@ResourceContentHash(hash = 259270677)
internal val Res.drawable.share_ui_loading_img_15: DrawableResource by lazy {
      DrawableResource("drawable:share_ui_loading_img_15", setOf(
        ResourceItem(setOf(), "${MD}drawable/share_ui_loading_img_15.png", -1, -1),
    ))
}

@ResourceContentHash(hash = -1939598464)
internal val Res.drawable.share_ui_loading_img_16: DrawableResource by lazy {
      DrawableResource("drawable:share_ui_loading_img_16", setOf(
        ResourceItem(setOf(), "${MD}drawable/share_ui_loading_img_16.png", -1, -1),
    ))
}

@ResourceContentHash(hash = 1954768780)
internal val Res.drawable.share_ui_loading_img_17: DrawableResource by lazy {
      // Frames 17, 18, 19 and 20 all carry the same hash value in their annotations. They are
      // still four properties with four distinct paths and ids, so reading them produces four
      // separate DrawableResource instances.
      DrawableResource("drawable:share_ui_loading_img_17", setOf(
        ResourceItem(setOf(), "${MD}drawable/share_ui_loading_img_17.png", -1, -1),
    ))
}

@ResourceContentHash(hash = 1954768780)
internal val Res.drawable.share_ui_loading_img_18: DrawableResource by lazy {
      DrawableResource("drawable:share_ui_loading_img_18", setOf(
        ResourceItem(setOf(), "${MD}drawable/share_ui_loading_img_18.png", -1, -1),
    ))
}

@ResourceContentHash(hash = 1954768780)
internal val Res.drawable.share_ui_loading_img_19: DrawableResource by lazy {
      DrawableResource("drawable:share_ui_loading_img_19", setOf(
        ResourceItem(setOf(), "${MD}drawable/share_ui_loading_img_19.png", -1, -1),
    ))
}

@ResourceContentHash(hash = -1208856767)
internal val Res.drawable.share_ui_loading_img_2: DrawableResource by lazy {
      // In string order _2 falls between _19 and _20. This does not matter for the properties
      // themselves, but the same ordering carries over into the put sequence of the collect
      // function.
      DrawableResource("drawable:share_ui_loading_img_2", setOf(
        ResourceItem(setOf(), "${MD}drawable/share_ui_loading_img_2.png", -1, -1),
    ))
}

@ResourceContentHash(hash = 1954768780)
internal val Res.drawable.share_ui_loading_img_20: DrawableResource by lazy {
      DrawableResource("drawable:share_ui_loading_img_20", setOf(
        ResourceItem(setOf(), "${MD}drawable/share_ui_loading_img_20.png", -1, -1),
    ))
}

@ResourceContentHash(hash = -316892281)
internal val Res.drawable.share_ui_loading_img_3: DrawableResource by lazy {
      DrawableResource("drawable:share_ui_loading_img_3", setOf(
        ResourceItem(setOf(), "${MD}drawable/share_ui_loading_img_3.png", -1, -1),
    ))
}

@ResourceContentHash(hash = 1513303400)
internal val Res.drawable.share_ui_loading_img_4: DrawableResource by lazy {
      DrawableResource("drawable:share_ui_loading_img_4", setOf(
        ResourceItem(setOf(), "${MD}drawable/share_ui_loading_img_4.png", -1, -1),
    ))
}

@ResourceContentHash(hash = 1201628931)
internal val Res.drawable.share_ui_loading_img_5: DrawableResource by lazy {
      DrawableResource("drawable:share_ui_loading_img_5", setOf(
        ResourceItem(setOf(), "${MD}drawable/share_ui_loading_img_5.png", -1, -1),
    ))
}

@ResourceContentHash(hash = -2060482584)
internal val Res.drawable.share_ui_loading_img_6: DrawableResource by lazy {
      DrawableResource("drawable:share_ui_loading_img_6", setOf(
        ResourceItem(setOf(), "${MD}drawable/share_ui_loading_img_6.png", -1, -1),
    ))
}

@ResourceContentHash(hash = -1271424879)
internal val Res.drawable.share_ui_loading_img_7: DrawableResource by lazy {
      DrawableResource("drawable:share_ui_loading_img_7", setOf(
        ResourceItem(setOf(), "${MD}drawable/share_ui_loading_img_7.png", -1, -1),
    ))
}

@ResourceContentHash(hash = -1611359350)
internal val Res.drawable.share_ui_loading_img_8: DrawableResource by lazy {
      DrawableResource("drawable:share_ui_loading_img_8", setOf(
        ResourceItem(setOf(), "${MD}drawable/share_ui_loading_img_8.png", -1, -1),
    ))
}

@ResourceContentHash(hash = 916943247)
internal val Res.drawable.share_ui_loading_img_9: DrawableResource by lazy {
      // The last frame declared is _9, because in string order "9" sorts after every other suffix,
      // including "20".
      DrawableResource("drawable:share_ui_loading_img_9", setOf(
        ResourceItem(setOf(), "${MD}drawable/share_ui_loading_img_9.png", -1, -1),
    ))
}

/**
 * The function carries the internal-API marker itself, so any caller must also opt in. It only
 * adds to the map it is given and returns nothing. Map.put replaces any value already stored under
 * the same key, so if the caller's map already holds one of these names, this call overwrites that
 * entry. Each put reads its property, which runs that property's lazy initializer, so after one
 * call every handle in this file has been built.
 */
@InternalResourceApi
internal fun _collectCommonMainDrawable0Resources(map: MutableMap<String, DrawableResource>) {
  // Keys are bare names without the "drawable:" prefix used in the ids. For example, the key
  // "share_ui_create_plan_done_bg" stores the resource whose id is
  // "drawable:share_ui_create_plan_done_bg".
  map.put("share_ui_create_plan_done_bg", Res.drawable.share_ui_create_plan_done_bg)
  map.put("share_ui_create_plan_header", Res.drawable.share_ui_create_plan_header)
  map.put("share_ui_create_plan_selected", Res.drawable.share_ui_create_plan_selected)
  map.put("share_ui_create_plan_unselected", Res.drawable.share_ui_create_plan_unselected)
  map.put("share_ui_hrw_pro_bar", Res.drawable.share_ui_hrw_pro_bar)
  map.put("share_ui_ic_alerm", Res.drawable.share_ui_ic_alerm)
  // The compiler checks the property reference on the right, but not the key string on the left. A
  // typo in the key compiles fine and only shows up later, as a missing or misnamed key in the
  // caller's map.
  map.put("share_ui_ic_arrow_down", Res.drawable.share_ui_ic_arrow_down)
  map.put("share_ui_ic_arrow_right_gray", Res.drawable.share_ui_ic_arrow_right_gray)
  map.put("share_ui_ic_arrow_up", Res.drawable.share_ui_ic_arrow_up)
  map.put("share_ui_ic_back", Res.drawable.share_ui_ic_back)
  map.put("share_ui_ic_charactor_dout_simple", Res.drawable.share_ui_ic_charactor_dout_simple)
  map.put("share_ui_ic_charactor_dout_simple_small", Res.drawable.share_ui_ic_charactor_dout_simple_small)
  map.put("share_ui_ic_close_x", Res.drawable.share_ui_ic_close_x)
  map.put("share_ui_ic_close_x_white", Res.drawable.share_ui_ic_close_x_white)
  map.put("share_ui_ic_del", Res.drawable.share_ui_ic_del)
  map.put("share_ui_ic_delete_round", Res.drawable.share_ui_ic_delete_round)
  map.put("share_ui_ic_err_book_down_arrow", Res.drawable.share_ui_ic_err_book_down_arrow)
  map.put("share_ui_ic_err_book_top_bg", Res.drawable.share_ui_ic_err_book_top_bg)
  map.put("share_ui_ic_err_book_up_arrow", Res.drawable.share_ui_ic_err_book_up_arrow)
  map.put("share_ui_ic_loading_error", Res.drawable.share_ui_ic_loading_error)
  // The key strings are the only link between a name looked up at runtime and these properties.
  // Renaming a property means changing both its declaration above and the key and reference here.
  map.put("share_ui_ic_plan_daily_cn_bg", Res.drawable.share_ui_ic_plan_daily_cn_bg)
  map.put("share_ui_ic_plan_daily_eng_bg", Res.drawable.share_ui_ic_plan_daily_eng_bg)
  map.put("share_ui_ic_plan_daily_math_bg", Res.drawable.share_ui_ic_plan_daily_math_bg)
  map.put("share_ui_ic_plan_status_done", Res.drawable.share_ui_ic_plan_status_done)
  map.put("share_ui_ic_plan_status_pause", Res.drawable.share_ui_ic_plan_status_pause)
  map.put("share_ui_ic_plan_status_running", Res.drawable.share_ui_ic_plan_status_running)
  map.put("share_ui_ic_plan_status_stop", Res.drawable.share_ui_ic_plan_status_stop)
  // This put spans two lines only because it is long; it adds a single entry like every other
  // line.
  map.put("share_ui_ic_practice_record_calendar_next",
      Res.drawable.share_ui_ic_practice_record_calendar_next)
  map.put("share_ui_ic_practice_record_calendar_pos", Res.drawable.share_ui_ic_practice_record_calendar_pos)
  map.put("share_ui_ic_practice_record_calendar_pre", Res.drawable.share_ui_ic_practice_record_calendar_pre)
  map.put("share_ui_ic_practice_wrong_mark", Res.drawable.share_ui_ic_practice_wrong_mark)
  map.put("share_ui_ic_record_selected", Res.drawable.share_ui_ic_record_selected)
  map.put("share_ui_ic_speaker", Res.drawable.share_ui_ic_speaker)
  map.put("share_ui_ic_vip", Res.drawable.share_ui_ic_vip)
  map.put("share_ui_img_place_holder_1_1", Res.drawable.share_ui_img_place_holder_1_1)
  // The frames are put in string order: _0, _1, _10 through _19, _2, _20, then _3 through _9. If
  // the caller's map keeps insertion order, as LinkedHashMap does, iterating it returns the frames
  // in that order, not 0 to 20. Code that wants the numeric sequence should look each frame up by
  // key instead.
  map.put("share_ui_loading_img_0", Res.drawable.share_ui_loading_img_0)
  map.put("share_ui_loading_img_1", Res.drawable.share_ui_loading_img_1)
  map.put("share_ui_loading_img_10", Res.drawable.share_ui_loading_img_10)
  map.put("share_ui_loading_img_11", Res.drawable.share_ui_loading_img_11)
  map.put("share_ui_loading_img_12", Res.drawable.share_ui_loading_img_12)
  map.put("share_ui_loading_img_13", Res.drawable.share_ui_loading_img_13)
  map.put("share_ui_loading_img_14", Res.drawable.share_ui_loading_img_14)
  map.put("share_ui_loading_img_15", Res.drawable.share_ui_loading_img_15)
  map.put("share_ui_loading_img_16", Res.drawable.share_ui_loading_img_16)
  map.put("share_ui_loading_img_17", Res.drawable.share_ui_loading_img_17)
  map.put("share_ui_loading_img_18", Res.drawable.share_ui_loading_img_18)
  map.put("share_ui_loading_img_19", Res.drawable.share_ui_loading_img_19)
  // In the put order, _2 comes after _19 and before _20, so a map that keeps insertion order
  // yields _2 as the thirteenth frame, not the third.
  map.put("share_ui_loading_img_2", Res.drawable.share_ui_loading_img_2)
  map.put("share_ui_loading_img_20", Res.drawable.share_ui_loading_img_20)
  map.put("share_ui_loading_img_3", Res.drawable.share_ui_loading_img_3)
  map.put("share_ui_loading_img_4", Res.drawable.share_ui_loading_img_4)
  map.put("share_ui_loading_img_5", Res.drawable.share_ui_loading_img_5)
  map.put("share_ui_loading_img_6", Res.drawable.share_ui_loading_img_6)
  map.put("share_ui_loading_img_7", Res.drawable.share_ui_loading_img_7)
  map.put("share_ui_loading_img_8", Res.drawable.share_ui_loading_img_8)
  // This is the final entry. A new drawable needs both a property above and a put here. With only
  // the property, it can be read directly but never appears in the caller's map. With only the
  // put, this line no longer compiles.
  map.put("share_ui_loading_img_9", Res.drawable.share_ui_loading_img_9)
}
