/*
 * Binds each SMS template row in one of two modes, chosen by isDefaultSet. In default-picking
 * mode, the status label, default badge and edit/delete controls are hidden, and only available
 * templates show the picker. In management mode, the row shows a status label, the default badge,
 * edit/delete icons and, for unavailable templates, a red failure reason. Both modes then fill in
 * the title, a character count and the content text. Rows are recycled, so each path sets the
 * visibility of every toggled view instead of relying on layout defaults.
 */
package com.bratator.courier.ui.sms.template.manage

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.bratator.courier.R
import com.bratator.courier.bean.response.SmsTempItem
import com.bratator.courier.common.Constant
import com.bratator.courier.util.getTemplateContentColorValue
import com.bratator.courier.util.getTemplateContentLength

class SmsTempManageAdapter : BaseQuickAdapter<SmsTempItem, BaseViewHolder>(R.layout.view_sms_temp_manage_item) {
    /**
     * Read only inside convert, so after changing it the caller must refresh the list (for example
     * with notifyDataSetChanged) before rows already on screen switch mode.
     */
    var isDefaultSet = false
    override fun convert(holder: BaseViewHolder, item: SmsTempItem) {
        if (isDefaultSet) {
            holder.setGone(R.id.item_temp_manage_status_tv, true)
            holder.setGone(R.id.item_temp_manage_default_tv, true)
            holder.setGone(R.id.item_temp_manage_delete_iv, true)
            holder.setGone(R.id.item_temp_manage_edit_iv, true)
            // Only TEMPLATE_AVAILABLE can be chosen as default. TEMPLATE_REVIEWED and any other
            // status show a grey tip instead of the picker.
            when (item.status) {
                Constant.TEMPLATE_AVAILABLE -> {
                    holder.setGone(R.id.item_temp_manage_reason_tv, true)
                    holder.setGone(R.id.item_temp_manage_default_set_ll, false)
                    // isDefault is compared with 1; any other value, including 0, shows the
                    // unchecked picker.
                    if (item.isDefault == 1)
                    {
                        holder.setImageResource(R.id.item_temp_manage_default_set_iv, R.drawable.ic_single_checked)
                        holder.setText(R.id.item_temp_manage_default_set_tv,"已设置发送默认模板")
                    }
                    else
                    {
                        holder.setImageResource(R.id.item_temp_manage_default_set_iv, R.drawable.ic_uncheck)
                        holder.setText(R.id.item_temp_manage_default_set_tv,"设置发送默认模板")
                    }
                }
                Constant.TEMPLATE_REVIEWED -> {
                    holder.setGone(R.id.item_temp_manage_reason_tv, false)
                    holder.setGone(R.id.item_temp_manage_default_set_ll, true)
                    holder.setText(R.id.item_temp_manage_reason_tv, R.string.sms_template_reviewed_tip01)
                    holder.setTextColorRes(R.id.item_temp_manage_reason_tv, R.color.c_999999)
                }
                else -> {
                    holder.setGone(R.id.item_temp_manage_reason_tv, false)
                    holder.setGone(R.id.item_temp_manage_default_set_ll, true)
                    holder.setText(R.id.item_temp_manage_reason_tv, R.string.sms_template_not_available_tip01)
                    holder.setTextColorRes(R.id.item_temp_manage_reason_tv, R.color.c_999999)
                }
            }
        } else {
            holder.setGone(R.id.item_temp_manage_status_tv, false)
            // The default badge is shown only when isDefault is 1, and the default-set picker is
            // always hidden in this mode.
            holder.setGone(R.id.item_temp_manage_default_tv, item.isDefault != 1)
            holder.setGone(R.id.item_temp_manage_default_set_ll, true)
            // Rows whose userId is 99999 lose both edit and delete whatever their status; other
            // rows always keep delete and lose edit only while pending.
            if (item.userId == 99999L) {
                //系统短信模板不允许修改
                holder.setGone(R.id.item_temp_manage_delete_iv, true)
                holder.setGone(R.id.item_temp_manage_edit_iv, true)
            } else {
                if (item.status == Constant.TEMPLATE_REVIEWED) {
                    //待审短信模板只允许删除，不允许修改
                    holder.setGone(R.id.item_temp_manage_edit_iv, true)
                } else {
                    holder.setGone(R.id.item_temp_manage_edit_iv, false)
                }
                holder.setGone(R.id.item_temp_manage_delete_iv, false)
            }
            // TEMPLATE_AVAILABLE is available and TEMPLATE_REVIEWED is pending. Any other status is
            // unavailable and shows failReason in red.
            when (item.status) {
                Constant.TEMPLATE_AVAILABLE -> {
                    holder.setText(R.id.item_temp_manage_status_tv, "可用")
                    holder.setTextColorRes(R.id.item_temp_manage_status_tv, R.color.black)
                    holder.setGone(R.id.item_temp_manage_reason_tv, true)
                }
                Constant.TEMPLATE_REVIEWED -> {
                    holder.setText(R.id.item_temp_manage_status_tv, "待审")
                    holder.setTextColorRes(R.id.item_temp_manage_status_tv, R.color.c_999999)
                    holder.setGone(R.id.item_temp_manage_reason_tv, true)
                }
                else -> {
                    holder.setText(R.id.item_temp_manage_status_tv, "不可用")
                    holder.setTextColorRes(R.id.item_temp_manage_status_tv, R.color.c_999999)
                    holder.setGone(R.id.item_temp_manage_reason_tv, false)
                    holder.setText(R.id.item_temp_manage_reason_tv, item.failReason)
                    holder.setTextColorRes(R.id.item_temp_manage_reason_tv, R.color.c_F83C29)
                }
            }
        }
        holder.setText(R.id.item_temp_manage_title_tv, item.title)
        // The count is whatever getTemplateContentLength returns for the content, plus the sign
        // length and two more characters when a sign is present. For example, content counted as
        // 30 with a 4-character sign gives 30 + 4 + 2 = 36, shown as "(36字)". With an empty sign
        // the count is the content value alone.
        var length = getTemplateContentLength(item.content)
        if (item.sign.isNotEmpty()) {
            length = length + item.sign.length + 2
        }
        holder.setText(R.id.item_temp_manage_zs_tv, "(${length}字)")
        // The content goes through getTemplateContentColorValue rather than being set as plain
        // text, so the row displays whatever that helper returns.
        holder.setText(R.id.item_temp_manage_content_tv, getTemplateContentColorValue(item.content))
    }
}
