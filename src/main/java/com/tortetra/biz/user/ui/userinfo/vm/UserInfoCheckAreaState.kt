package com.tortetra.biz.user.ui.userinfo.vm
