// Stand-in for the view accessors that the removed Kotlin Android Extensions plugin generated for
// layout k_dialog_setup_wizard (kotlinx.android.synthetic.main.k_dialog_setup_wizard.view.*), as
// used by kiosk.dialogs.kiosk_settings.DialogKioskWizard on its inflated root: one property per
// view id, looked up with findViewById on each access (the plugin cached the lookups).
package kotlinx.android.synthetic.main.k_dialog_setup_wizard.view

import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.RelativeLayout
import android.widget.Spinner
import android.widget.TextView

import com.google.android.material.textfield.TextInputLayout

import mirovan.tpsllc.peiggs.mirovan.R

// header
val View.lbl_wizard_title: TextView get() = findViewById(R.id.lbl_wizard_title)
/**
 * Each getter here declares a non-null type, so if the view has no child with that id, reading the
 * property throws at once, whereas the plugin's properties had platform types and handed back
 * null.
 */
val View.lbl_wizard_steps: TextView get() = findViewById(R.id.lbl_wizard_steps)
val View.progress_bar_wizard: ProgressBar get() = findViewById(R.id.progress_bar_wizard)

// buttons
val View.btn_yes: Button get() = findViewById(R.id.btn_yes)
val View.btn_no: Button get() = findViewById(R.id.btn_no)
val View.btn_logo: Button get() = findViewById(R.id.btn_logo)
val View.btn_background: Button get() = findViewById(R.id.btn_background)
val View.btn_example_button: Button get() = findViewById(R.id.btn_example_button)

// step containers
val View.ll_wizard_1: LinearLayout get() = findViewById(R.id.ll_wizard_1)
val View.ll_wizard_2: LinearLayout get() = findViewById(R.id.ll_wizard_2)
val View.ll_wizard_3: LinearLayout get() = findViewById(R.id.ll_wizard_3)
val View.ll_wizard_4: LinearLayout get() = findViewById(R.id.ll_wizard_4)
val View.ll_wizard_5: LinearLayout get() = findViewById(R.id.ll_wizard_5)
val View.ll_wizard_b_2: LinearLayout get() = findViewById(R.id.ll_wizard_b_2)
val View.ll_wizard_b_3: LinearLayout get() = findViewById(R.id.ll_wizard_b_3)

// use case choices
val View.rg_usecases: RadioGroup get() = findViewById(R.id.rg_usecases)
val View.rb_usecase_1: RadioButton get() = findViewById(R.id.rb_usecase_1)
val View.rb_usecase_2: RadioButton get() = findViewById(R.id.rb_usecase_2)
val View.rb_usecase_3: RadioButton get() = findViewById(R.id.rb_usecase_3)
val View.rb_usecase_4: RadioButton get() = findViewById(R.id.rb_usecase_4)
val View.rb_usecase_5: RadioButton get() = findViewById(R.id.rb_usecase_5)
val View.rb_usecase_6: RadioButton get() = findViewById(R.id.rb_usecase_6)
val View.rb_usecase_7: RadioButton get() = findViewById(R.id.rb_usecase_7)
val View.rb_usecase_8: RadioButton get() = findViewById(R.id.rb_usecase_8)
val View.rg_usecase_csat: RadioGroup get() = findViewById(R.id.rg_usecase_csat)
val View.rb_usecase_csat_1: RadioButton get() = findViewById(R.id.rb_usecase_csat_1)
val View.rb_usecase_csat_2: RadioButton get() = findViewById(R.id.rb_usecase_csat_2)
val View.rg_usecase_feedback: RadioGroup get() = findViewById(R.id.rg_usecase_feedback)
val View.rb_usecase_feedback_1: RadioButton get() = findViewById(R.id.rb_usecase_feedback_1)
val View.rb_usecase_feedback_2: RadioButton get() = findViewById(R.id.rb_usecase_feedback_2)
val View.rb_usecase_feedback_3: RadioButton get() = findViewById(R.id.rb_usecase_feedback_3)

// greeting texts and form
val View.tl_survey_title: TextInputLayout get() = findViewById(R.id.tl_survey_title)
val View.tl_survey_message: TextInputLayout get() = findViewById(R.id.tl_survey_message)
val View.tl_survey_button: TextInputLayout get() = findViewById(R.id.tl_survey_button)
val View.dropdown_menu_2: Spinner get() = findViewById(R.id.dropdown_menu_2)

// logo, background and colour
val View.rl_logo_thumbnail: RelativeLayout get() = findViewById(R.id.rl_logo_thumbnail)
val View.iv_logo_preview: ImageView get() = findViewById(R.id.iv_logo_preview)
val View.iv_logo_delete: ImageView get() = findViewById(R.id.iv_logo_delete)
val View.rl_background_thumbnail: RelativeLayout get() = findViewById(R.id.rl_background_thumbnail)
val View.iv_background_preview: ImageView get() = findViewById(R.id.iv_background_preview)
val View.iv_background_delete: ImageView get() = findViewById(R.id.iv_background_delete)
val View.rl_color_1: RelativeLayout get() = findViewById(R.id.rl_color_1)
val View.rl_color_2: RelativeLayout get() = findViewById(R.id.rl_color_2)
val View.rl_color_3: RelativeLayout get() = findViewById(R.id.rl_color_3)
val View.rl_color_4: RelativeLayout get() = findViewById(R.id.rl_color_4)
val View.rl_color_5: RelativeLayout get() = findViewById(R.id.rl_color_5)

// schedule
val View.tl_email: TextInputLayout get() = findViewById(R.id.tl_email)
val View.cb_google_drive: CheckBox get() = findViewById(R.id.cb_google_drive)
val View.dropdown_menu: Spinner get() = findViewById(R.id.dropdown_menu)
val View.cb_opt_in_updates: CheckBox get() = findViewById(R.id.cb_opt_in_updates)

// review and preview
val View.lbl_use_case: TextView get() = findViewById(R.id.lbl_use_case)
val View.lbl_email: TextView get() = findViewById(R.id.lbl_email)
val View.iv_preview: ImageView get() = findViewById(R.id.iv_preview)
val View.rl_preview: RelativeLayout get() = findViewById(R.id.rl_preview)
val View.iv_b_preview: ImageView get() = findViewById(R.id.iv_b_preview)
val View.iv_logo: ImageView get() = findViewById(R.id.iv_logo)
val View.lbl_kiosk_preview_title: TextView get() = findViewById(R.id.lbl_kiosk_preview_title)
val View.lbl_kiosk_preview_message: TextView get() = findViewById(R.id.lbl_kiosk_preview_message)
