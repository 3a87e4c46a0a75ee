package com.drarevik.shm.parent.plan.ket.learn

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import com.drarevik.shm.parent.R

@Composable
fun LazyItemScope.renderHeaderImage() {
    // A null content description keeps accessibility services from announcing it; it fills the
    // width at a fixed 225dp height.
    Image(
        painter = painterResource(id = R.mipmap.shm_parent_mipmap_upper_u),
        contentDescription = null,
        modifier = Modifier
            .fillMaxWidth()
            .height(225.dp),
        contentScale = ContentScale.c(),
    )
}
