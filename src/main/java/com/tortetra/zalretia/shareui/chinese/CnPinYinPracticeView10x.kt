/*
 * Shows one multiple-choice question: a scrolling title and option list above a bottom button.
 * Options are copied into a snapshot list that ShareUIChooseWidget renders, and each pick goes out
 * through onSelect while its correctness is kept for the button. The button calls onNextClick
 * while enabled. It then calls onNext at once if the last pick was correct or the answers are
 * already shown; otherwise it reveals the answers, disables itself and calls onNext after three
 * seconds.
 */
package com.tortetra.zalretia.shareui.chinese

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.tortetra.zalretia.base.HORI_PADDING
import com.tortetra.zalretia.base.styles.commonTextStyle
import com.tortetra.zalretia.base.views.ChooseItemBean
import com.tortetra.zalretia.base.views.CommonButton
import com.tortetra.zalretia.base.views.ShareUIChooseWidget
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

@Composable
fun CnPinYinPracticeView10x(
    modifier: Modifier = Modifier,
    title:String,
    options:List<ChooseItemBean>,
    fontFamily: FontFamily,
    isHaveNext:Boolean = true,
    onSelect:(String) -> Unit,
    onNextClick:() -> Unit,
    onNext:()->Unit
){
   val curScope = rememberCoroutineScope()
   val scroll = rememberScrollState()
   // The list is remembered but cleared and refilled on every recomposition, so it always mirrors
   // the current options.
   val mChooseItemAdapter = remember { mutableStateListOf<ChooseItemBean>() }
   mChooseItemAdapter.clear()
   mChooseItemAdapter.addAll(options)

   // showDaan reveals the answers, selectedIsAnswer holds whether the last pick was the answer,
   // and finishEnable enables the button and gates onNextClick.
   val showDaan = remember { mutableStateOf<Boolean>(false) }
   // Stays false until a pick is made, so pressing the button with no pick takes the reveal path.
   val selectedIsAnswer = remember { mutableStateOf<Boolean>(false) }
   val finishEnable = remember { mutableStateOf<Boolean>(true) }

   Column(modifier = modifier
          .padding(start = HORI_PADDING,top=20.dp,end= HORI_PADDING)
          .navigationBarsPadding(),
          verticalArrangement = Arrangement.Top,
          horizontalAlignment = Alignment.Start
   ) {
      // weight(1f) gives the scrolling area all the height left over, which keeps the button at
      // the bottom.
      Column(modifier = Modifier
         .fillMaxWidth()
         .weight(1f)
         .verticalScroll(scroll)){

          Text(   text = title,
                  style = commonTextStyle(color= Color(0xFF333333),fontSize = 16.sp, fontWeight = FontWeight.Bold, fontFamily = fontFamily)
          )

          // showResult gets the state object itself, so setting showDaan.value to true in the
          // button handler makes the widget reveal the answers.
          ShareUIChooseWidget(modifier = Modifier
                  .padding(top= 70.dp)
                  .fillMaxWidth(),
                  itemsData  = mChooseItemAdapter,
                  style = commonTextStyle(color= Color(0xFF4C4C4C),fontSize = 24.sp, fontWeight = FontWeight.Bold, fontFamily = fontFamily),
                  showResult = showDaan,
                  onChoose = {
                      onSelect(it.text)
                      selectedIsAnswer.value = it.isAnswer
                  })

      }


      //点击下一题 bottom
      CommonButton(Modifier
         .align(Alignment.CenterHorizontally)
         .padding(top = 10.dp, bottom = 20.dp)
         .width(147.dp), size = 59,
         text = if (isHaveNext) "下一题" else "完成",
         textStyle = commonTextStyle(color= Color(0xFFFFFFFF),fontSize = 16.sp, fontWeight = FontWeight.Bold, fontFamily = fontFamily),
         enableState = finishEnable,
         onClick = {
            if (finishEnable.value)
               onNextClick()

            if(showDaan.value || selectedIsAnswer.value){
               onNext()
            }else{
               // Nothing here sets finishEnable back to true, so later presses skip onNextClick;
               // since showDaan is now true, a later run of this handler calls onNext at once.
               finishEnable.value = false
               showDaan.value = true
               // The delay runs in the composition's scope, so if this view leaves composition
               // within the 3000 ms the coroutine is cancelled and onNext is not called.
               curScope.launch {
                  delay(3000)
                  onNext()
               }
            }
         }
      )
   }
}
