package com.drarevik.shm.parent.plan.daily.vms

import com.google.gson.reflect.TypeToken

/**
 * @Description 因为泛类型在编译过程中会进行类型擦除，无法直接通过反射获取某个 class 的泛类型。所以通过继承 TypeToken 来获取泛型类型。
 */
 class AddDiyWordListTypeToken : TypeToken<List<out DiyWordInfo>>() {}
