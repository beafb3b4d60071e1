/*
 * Lets the user create an SMS template, or edit one passed in the "template" intent extra, and
 * sends title, sign and content to the presenter. The content box holds each label as its plain
 * text covered by an ImageSpan. After every edit, getContentLength recounts the length, adding
 * fixed extras for each label and the sign, tightens the box's LengthFilter and greys out any
 * label already inserted. On submit, getContentResult swaps each covered label text for its
 * placeholder. The sign list arrives asynchronously from the presenter, which also hides the
 * loading dialog.
 */
package com.bratator.courier.ui.sms.template.neworedit

import android.app.Activity
import android.graphics.Color
import android.os.Bundle
import android.text.Editable
import android.text.InputFilter
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.TextWatcher
import android.text.style.ImageSpan
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import com.bratator.courier.R
import com.bratator.courier.bean.response.SmsTempItem
import com.bratator.courier.common.UILog
import com.bratator.courier.ui.base.BaseActivity
import com.bratator.courier.ui.load.LoadingDialog
import com.bratator.courier.util.emojiInputFilter
import com.bratator.courier.util.getImageSpan
import com.bratator.courier.util.logI
import com.bratator.courier.util.spaceInputFilter
import com.bratator.courier.util.getTemplateContentEditable
import com.bratator.courier.util.TEMPLATE_NUMBER_LENGTH
import com.bratator.courier.util.TEMPLATE_PHONE_LENGTH
import com.bratator.courier.util.Title
import com.bratator.courier.util.showLong
import com.bratator.courier.util.showShort
import com.hyb.library.PreventKeyboardBlockUtil
import kotlinx.android.synthetic.main.activity_sms_template_new_edit.*

class SmsTempNewEditActivity : BaseActivity(), View.OnClickListener, SmsTempNewEditContract.View {

    /**
     * 页面名称
     */
    private var activityName = "模板"
    /**
     * 模板相关的参数
     */
    private var operation = "create" //操作
    // Null means create mode; otherwise it is the item being edited, and on submit it is updated
    // in place and sent back.
    private var template: SmsTempItem? = null //模板详情数据
    private var title = "" //模板标题
    // Default sign shown in create mode; its length plus 2 counts against the content limit, so
    // "示例签名" costs 6.
    private var sign = "示例签名" //模板签名
    private var content = "" //模板内容
    // Stays null until onTemplateSignList runs; until then tapping the sign view does nothing.
    private var signList: ArrayList<String>? = null //签名列表

    /**
     * 标签*编号
     */
    private var numberImageSpan: ImageSpan? = null
    /**
     * 标签*联系方式
     */
    private var phoneImageSpan: ImageSpan? = null

    /**
     * 内容限制总字数
     */
    private var contentMaxLength = 120

    /**
     * 内容当前字数
     */
    private var contentCurrentLength = 0

    /**
     * 短信模板Presenter
     */
    private val tempPresenter: SmsTempNewEditContract.Presenter by lazy { SmsTempNewEditPresenter(this) }

    // The template must be read before initView, which picks create or modify mode from it.
    override fun onInitView(savedInstanceState: Bundle?) {
        if (intent.hasExtra("template")) {
            template = intent.getSerializableExtra("template") as SmsTempItem
        }

        // Spans are built first because initView calls getContentLength, which looks up these
        // exact span objects in the content text.
        initImageSpan()
        initView()
        initListener()

        // The dialog stays up until onTemplateSignList or onFail dismisses it.
        LoadingDialog.showLoading(this) //初始化模板后，显示Loading弹窗
        tempPresenter.getTemplateSignList() //获取短信签名列表
    }

    /**
     * 设置监听器
     */
    private fun initListener() {
        sms_template_sign_tv.setOnClickListener(this)
        sms_template_label_number_tv.setOnClickListener(this)
        sms_template_label_mobile_tv.setOnClickListener(this)
        sms_template_submit_btn.setOnClickListener(this)

        // 设置过滤器
        sms_template_title_et.filters = arrayOf(
                spaceInputFilter,
                emojiInputFilter,
                InputFilter.LengthFilter(8)
        )
        // Temporary limit; each getContentLength call replaces these filters with one sized to the
        // current labels and sign.
        sms_template_content_et.filters = arrayOf(
                emojiInputFilter,
                InputFilter.LengthFilter(contentMaxLength)
        )

        // Registered after initView, so the text set while loading a template does not pass
        // through here; initView updates content itself.
        sms_template_content_et.addTextChangedListener(object : TextWatcher {
            /**
             * 在文本更改之前调用此方法
             */
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                logI("TEXT_LOG", "beforeTextChanged：$s")
            }

            /**
             * 在文本更改之后调用此方法
             */
            override fun afterTextChanged(s: Editable?) {
                // Keeps content in step with the box, since submit and sign changes read this
                // field rather than the view.
                content = s.toString()
                logI("TEXT_LOG", "afterTextChanged：$content")

                // The recount must come before the refresh, which only displays
                // contentCurrentLength.
                getContentLength(content)
                refreshContentCountView()
            }

            /**
             * 在文本更改时调用此方法
             */
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                logI("TEXT_LOG", "onTextChanged：$s")
            }

        })
    }

    /**
     * 刷新内容计数控件展示
     */
    private fun refreshContentCountView() {
        // 已输入字数显示
        sms_template_content_count_tv.text = "$contentCurrentLength/70"
        // 标签提示
        if (contentCurrentLength >= 70) {
            // The counter is shown against 70 even though the hard cap comes from
            // contentMaxLength, so at 70 or more a hint appears while typing is still allowed.
            sms_template_content_more_tv.visibility = View.VISIBLE
        } else {
            sms_template_content_more_tv.visibility = View.GONE
        }
    }

    /**
     * 获取内容字数
     *
     * @param content 模板内容
     */
    private fun getContentLength(content: String) {
        // Starts from the raw character count, which already includes the label text, such as the
        // 2 characters of "编号".
        contentCurrentLength = content.length
        // Reset each call so extras are subtracted once per recount, not stacked on earlier calls.
        contentMaxLength = 120

        run {
            val editable = sms_template_content_et.editableText

            //编号
            if (editable.getSpanStart(numberImageSpan) != -1) {
                // For example, "你好编号" with the number span counts 4 + 5 = 9, and with the default
                // sign 9 + 6 = 15, leaving a max of 120 - 5 - 6 = 109.
                contentCurrentLength += 5
                contentMaxLength -= 5

                //禁止点击
                sms_template_label_number_tv.isClickable = false
                sms_template_label_number_tv.setTextColor(Color.parseColor("#999999"))
                sms_template_label_number_tv.setBackgroundResource(R.drawable.bg_border_sms_template_unclick)
            } else {
                //允许点击
                sms_template_label_number_tv.isClickable = true
                sms_template_label_number_tv.setTextColor(Color.parseColor("#F29E3C"))
                sms_template_label_number_tv.setBackgroundResource(R.drawable.bg_border_sms_template_clickable)
            }

            //联系方式
            if (editable.getSpanStart(phoneImageSpan) != -1) {
                // The contact label adds 7 on top of its 4 characters of text, and the mobile
                // button is disabled while the label is present.
                contentCurrentLength += 7
                contentMaxLength -= 7

                //禁止点击
                sms_template_label_mobile_tv.isClickable = false
                sms_template_label_mobile_tv.setTextColor(Color.parseColor("#999999"))
                sms_template_label_mobile_tv.setBackgroundResource(R.drawable.bg_border_sms_template_unclick)
            } else {
                //允许点击
                sms_template_label_mobile_tv.isClickable = true
                sms_template_label_mobile_tv.setTextColor(Color.parseColor("#F29E3C"))
                sms_template_label_mobile_tv.setBackgroundResource(R.drawable.bg_border_sms_template_clickable)
            }
        }

        //签名
        val signLength = if (sign.isNotEmpty()) sign.length + 2 else 0
        // Together with the filter below, raw characters plus all extras can never exceed 120.
        contentCurrentLength += signLength
        contentMaxLength -= signLength

        //设置最大长度限制
        sms_template_content_et.filters = arrayOf(
                emojiInputFilter,
                InputFilter.LengthFilter(contentMaxLength)
        )
    }

    // Registered here and unregistered in onPause, so each resume/pause pair adds and removes it
    // once.
    override fun onResume() {
        super.onResume()
        PreventKeyboardBlockUtil
                .getInstance(this)
                .setBtnView(sms_template_content_et)
                .register()
    }

    /**
     * 初始化视图
     */
    private fun initView() {
        // Create mode starts with an empty count but still subtracts the default sign length from
        // the limit.
        if (template == null) {
            operation = "create" //创建
            activityName = "新增模板"

            onSignSelected(sign)
            getContentLength("")
        } else {
            activityName = "编辑模板"
            operation = "modify" //修改

            title = template?.title.toString()
            sms_template_title_et.setText(title)

            sign = template?.sign.toString()
            sms_template_sign_tv.text = sign

            // This raw text is replaced below when getTemplateContentEditable returns a spannable,
            // so content matches the box.
            content = template?.content.toString()
            //内容输入框赋值
            val editable = sms_template_content_et.editableText
            val spannable = getTemplateContentEditable(this, content, editable)
            if (spannable != null) {
                sms_template_content_et.setText(spannable)
                // Needed because the text watcher is not attached yet and would not update content
                // here.
                content = spannable.toString()
                //将光标移动到最后一位
                sms_template_content_et.setSelection(spannable.length)
            }

            onSignSelected(sign)
            // Recounts from the shown text and disables any label button whose span is already in
            // it.
            getContentLength(spannable.toString())
        }

        // Both branches end with counts computed, so the counter is right before any typing.
        refreshContentCountView()

        Title.setBack(this)
        Title.setTitle(this, activityName)
    }

    /**
     * 初始化标签图片
     */
    private fun initImageSpan() {
        //编号
        numberImageSpan = getImageSpan(this, "编号")

        //联系方式
        phoneImageSpan = getImageSpan(this, "联系方式")
    }

    // Views are compared by identity against the synthetic view properties.
    override fun onClick(v: View?) {
        when (v) {
            sms_template_sign_tv -> {
                // 短信签名
                UILog.clickEvent(activityName, "短信签名")

                // Returns silently while the list is still loading or came back empty.
                if (signList == null || signList!!.isEmpty()) return

                val dialog = SmsSignDialog(this, sign, signList!!, object : SmsSignDialog.OnItemSelectedClickListener {
                    override fun onResult(item: String) {
                        onSignSelected(item)

                        // A new sign changes the extra length, so the limit and the counter are
                        // recomputed without any text edit.
                        getContentLength(content)
                        refreshContentCountView()
                    }
                })
                dialog.show()
            }
            sms_template_label_number_tv -> {
                // 添加标签-编号
                UILog.clickEvent(activityName, "添加标签 编号")
                insertLabel("编号")
            }
            sms_template_label_mobile_tv -> {
                // 添加标签-联系方式
                UILog.clickEvent(activityName, "添加标签 联系方式")
                insertLabel("联系方式")
            }
            sms_template_submit_btn -> {
                // 提交
                UILog.clickEvent(activityName, "提交")

                // checkParameter also reads the title from its field into title.
                if (!checkParameter()) return //检查参数

                // content holds the label texts; only the result sent to the server holds the
                // placeholders.
                val contentResult = getContentResult(content)
                logI("CONTENT_LOG", contentResult)

                // Create mode builds a new item; modify mode changes the passed-in object and
                // keeps its other fields.
                if (template == null) {
                    template = SmsTempItem(
                            title = title,
                            sign = sign,
                            content = contentResult
                    )
                } else {
                    template?.title = title
                    template?.sign = sign
                    template?.content = contentResult
                }

                // Dismissed by onSubmitSuccess or onFail.
                LoadingDialog.showLoading(this)
                // 提交模板
                tempPresenter.submitTemplate(operation, template!!)
            }
        }
    }

    /**
     * 获取内容结果
     *
     * @param content 内容
     *          判断顺序，先判断编号，再判断联系方式，顺序不同，结果不同
     */
    private fun getContentResult(content: String): String {
        // Span positions are not read for empty content.
        if (content.isEmpty()) return ""

        val uiContent = StringBuilder(content)
        val editable = sms_template_content_et.editableText

        // Positions come from the live editable, so they match the content string only while
        // content mirrors the box, as the text watcher keeps it.
        val numberSpanStart = editable.getSpanStart(numberImageSpan)
        val numberReplace = "\${goodsNumber}"

        val phoneSpanStart = editable.getSpanStart(phoneImageSpan)
        val phoneReplace = "\${phone}"

        return when {
            // Only the number label: its 2 characters become "${goodsNumber}".
            numberSpanStart != -1 && phoneSpanStart == -1 -> {
                //编号在前。包含编号，不包含联系方式
                uiContent.replace(numberSpanStart, numberSpanStart + 2, numberReplace)
                return uiContent.toString()
            }
            numberSpanStart == -1 && phoneSpanStart != -1 -> {
                //联系方式在前。不包含编号，包含联系方式
                uiContent.replace(phoneSpanStart, phoneSpanStart + 4, phoneReplace)
                return uiContent.toString()
            }
            numberSpanStart != -1 && phoneSpanStart != -1 -> {
                //包含编号和联系方式。
                if (numberSpanStart < phoneSpanStart) {
                    //编号在前。
                    uiContent.replace(numberSpanStart, numberSpanStart + 2, numberReplace)
                    // The first replacement grows the text by 14 - 2 = 12; for "A编号B联系方式" the
                    // phone start 4 moves to 16.
                    val replaceIndex = phoneSpanStart + (numberReplace.length - 2)
                    uiContent.replace(replaceIndex, replaceIndex + 4, phoneReplace)
                    return uiContent.toString()
                } else {
                    //联系方式在前。
                    uiContent.replace(phoneSpanStart, phoneSpanStart + 4, phoneReplace)
                    // The phone placeholder grows the text by 8 - 4 = 4; for "联系方式A编号" the number
                    // start 5 moves to 9.
                    val replaceIndex = numberSpanStart + (phoneReplace.length - 4)
                    uiContent.replace(replaceIndex, replaceIndex + 2, numberReplace)
                    return uiContent.toString()
                }
            }
            else -> {
                //不包含编号和联系方式。原文
                return content
            }
        }
    }

    /**
     * 检查参数
     */
    private fun checkParameter(): Boolean {
        // The title is read only here, at submit time, trimmed, and stored for building the item.
        title = sms_template_title_et.text.toString().trim()

        when {
            title.isEmpty() -> {
                showShort(this, "请输入模板标题")
                return false
            }
            sign.isEmpty() -> {
                showShort(this, "请选择短信签名")
                return false
            }
            content.isEmpty() -> {
                showShort(this, "请输入模板内容")
                return false
            }
        }
        return true
    }

    /**
     * 插入标签
     */
    private fun insertLabel(label: String) {
        // Checks room against the fixed 120 rather than contentMaxLength, using the label length
        // constants.
        val labelLength = if (label == "编号") TEMPLATE_NUMBER_LENGTH else TEMPLATE_PHONE_LENGTH
        if (120 - contentCurrentLength < labelLength) {
            showLong(this, "字数过多，不可添加标签")
            return
        }

        val imageSpan = if (label == "编号") {
            numberImageSpan
        } else {
            //联系方式
            phoneImageSpan
        }

        // Each label may appear at most once, matched by its span object.
        val hasLabel = checkHasLabel(imageSpan)

        if (!hasLabel) {
            val spannable = SpannableStringBuilder(label)
            // The span covers the whole label text, so it is drawn as an image and later found by
            // getSpanStart.
            spannable.setSpan(imageSpan, 0, label.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)

            val editable = sms_template_content_et.editableText
            // Inserted at the cursor, or at its start when text is selected.
            editable.insert(sms_template_content_et.selectionStart, spannable)
            // Setting the text again runs the text watcher, which recounts and disables the label
            // button.
            sms_template_content_et.setText(editable)
            // Moves the cursor to the end, not to just after the new label.
            sms_template_content_et.setSelection(editable.length)
        } else {
            showLong(this, "标签只能添加一个！")
        }
    }

    /**
     * 检查是否有标签
     */
    private fun checkHasLabel(imageSpan: ImageSpan?): Boolean {
        val editable = sms_template_content_et.editableText

        // Without a span object there is nothing to find, so this counts as no label.
        if (imageSpan == null) return false
        val spanStart = editable.getSpanStart(imageSpan)

        return spanStart != -1
    }

    /**
     * 短信签名选择回调
     */
    private fun onSignSelected(item: String) {
        // Only sets the field and view; callers recount the length themselves.
        sign = item
        sms_template_sign_tv.text = item
    }

    // Closes the loading dialog opened in onInitView and enables the sign picker.
    override fun onTemplateSignList(signList: ArrayList<String>) {
        LoadingDialog.dismissLoading()

        this.signList = signList
    }

    // Returns RESULT_OK to the caller and closes the screen.
    override fun onSubmitSuccess() {
        LoadingDialog.dismissLoading()
        setResult(Activity.RESULT_OK)
        finish()
    }

    // Closes whichever loading dialog is open and shows the message.
    override fun onFail(message: String?) {
        LoadingDialog.dismissLoading()
        showLong(this, message)
    }

    // Pairs with the registration in onResume.
    override fun onPause() {
        super.onPause()
        PreventKeyboardBlockUtil
                .getInstance(this)
                .unRegister()
    }

    // The layout whose views the synthetic properties above refer to.
    override fun setLayoutId(): Int {
        return R.layout.activity_sms_template_new_edit
    }

}
