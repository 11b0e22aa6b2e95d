/*
 * Holds which screen classes the user module opens and the image sizes it uses. Each class field
 * starts as the module's own activity or dialog fragment. registerClass swaps a field for a
 * subclass of the same type, and the getters hand that choice to whoever builds the Intent, as
 * UserKit does for its flows. The four size fields and the translator are plain settings that
 * nothing here reads. Every setter, and registerClass, returns the same object, so a caller can
 * configure it in one chained expression before passing it to UserKit.init.
 */
package com.renvivex.module.user.ui;

import com.renvivex.module.user.ui.activity.ForgotPasswordActivity;
import com.renvivex.module.user.ui.activity.GestureLockActivity;
import com.renvivex.module.user.ui.activity.InformationActivity;
import com.renvivex.module.user.ui.activity.InformationBirthdayDialogFragment;
import com.renvivex.module.user.ui.activity.InformationInputDialogFragment;
import com.renvivex.module.user.ui.activity.InformationSexDialogFragment;
import com.renvivex.module.user.ui.activity.LoginActivity;
import com.renvivex.module.user.ui.activity.ModifyGesturePasswordActivity;
import com.renvivex.module.user.ui.activity.ModifyPasswordActivity;
import com.renvivex.module.user.ui.activity.ModifyUserNameActivity;
import com.renvivex.module.user.ui.activity.QrCodeActivity;
import com.renvivex.module.user.ui.activity.RegisterActivity;

public class UISetting {

    /**
     * Each class field keeps its module default until registerClass is given a class of that type
     * or a subclass of it; no setter exists for these fields.
     */
    private Class<ForgotPasswordActivity> forgotPasswordActivityClass = ForgotPasswordActivity.class;
    private Class<ModifyGesturePasswordActivity> gesturePasswordActivityClass = ModifyGesturePasswordActivity.class;
    private Class<InformationActivity> informationActivityClass = InformationActivity.class;
    private Class<LoginActivity> loginActivityClass = LoginActivity.class;
    private Class<ModifyPasswordActivity> modifyPasswordActivityClass = ModifyPasswordActivity.class;
    private Class<ModifyUserNameActivity> modifyUserNameActivityClass = ModifyUserNameActivity.class;
    private Class<QrCodeActivity> qrCodeActivityClass = QrCodeActivity.class;
    private Class<RegisterActivity> registerActivityClass = RegisterActivity.class;
    private Class<GestureLockActivity> gestureLockActivityClass = GestureLockActivity.class;

    /**
     * The three dialog fragment slots work like the activity slots above and are replaced through
     * the same registerClass chain.
     */
    private Class<InformationBirthdayDialogFragment> informationBirthdayDialogFragmentClass = InformationBirthdayDialogFragment.class;
    private Class<InformationInputDialogFragment> informationInputDialogFragmentClass = InformationInputDialogFragment.class;
    private Class<InformationSexDialogFragment> informationSexDialogFragmentClass = InformationSexDialogFragment.class;

    /**
     * @return the forgotPasswordActivityClass
     */
    public Class<ForgotPasswordActivity> getForgotPasswordActivityClass() {
        return forgotPasswordActivityClass;
    }

    /**
     * @return the gesturePasswordActivityClass
     */
    public Class<ModifyGesturePasswordActivity> getGesturePasswordActivityClass() {
        return gesturePasswordActivityClass;
    }

    /**
     * @return the informationActivityClass
     */
    public Class<InformationActivity> getInformationActivityClass() {
        return informationActivityClass;
    }

    /**
     * @return the loginActivityClass
     */
    public Class<LoginActivity> getLoginActivityClass() {
        return loginActivityClass;
    }

    /**
     * @return the modifyPasswordActivityClass
     */
    public Class<ModifyPasswordActivity> getModifyPasswordActivityClass() {
        return modifyPasswordActivityClass;
    }

    /**
     * @return the modifyUserNameActivityClass
     */
    public Class<ModifyUserNameActivity> getModifyUserNameActivityClass() {
        return modifyUserNameActivityClass;
    }

    /**
     * @return the qrCodeActivityClass
     */
    public Class<QrCodeActivity> getQrCodeActivityClass() {
        return qrCodeActivityClass;
    }

    /**
     * @return the registerActivityClass
     */
    public Class<RegisterActivity> getRegisterActivityClass() {
        return registerActivityClass;
    }

    /**
     * @return the gestureLockActivityClass
     */
    public Class<GestureLockActivity> getGestureLockActivityClass() {
        return gestureLockActivityClass;
    }

    /**
     * @return the informationBirthdayDialogFragmentClass
     */
    public Class<InformationBirthdayDialogFragment> getInformationBirthdayDialogFragmentClass() {
        return informationBirthdayDialogFragmentClass;
    }

    /**
     * @return the informationInputDialogFragmentClass
     */
    public Class<InformationInputDialogFragment> getInformationInputDialogFragmentClass() {
        return informationInputDialogFragmentClass;
    }

    /**
     * @return the informationSexDialogFragmentClass
     */
    public Class<InformationSexDialogFragment> getInformationSexDialogFragmentClass() {
        return informationSexDialogFragmentClass;
    }

    /**
     * Picks the slot by testing the given class against each default type in turn, and stores it
     * in the first slot it fits. For example, a class extending LoginActivity fails the
     * ForgotPasswordActivity, ModifyGesturePasswordActivity and InformationActivity tests, then
     * matches LoginActivity and replaces loginActivityClass. Passing LoginActivity itself also
     * matches, because isAssignableFrom is true for the same class. The unchecked casts hold
     * because each one follows a passing isAssignableFrom test.
     */
    @SuppressWarnings("unchecked")
    public UISetting registerClass(Class<?> aClass) {
        // A null class, or one that fits none of the twelve types, changes nothing and still
        // returns this, so a wrong class goes by without any sign.
        if (aClass != null) {
            // Order matters only if one of these types extends another, because then the earlier
            // test would take the class first.
            if (ForgotPasswordActivity.class.isAssignableFrom(aClass)) {
                forgotPasswordActivityClass = (Class<ForgotPasswordActivity>) aClass;
            } else if (ModifyGesturePasswordActivity.class.isAssignableFrom(aClass)) {
                gesturePasswordActivityClass = (Class<ModifyGesturePasswordActivity>) aClass;
            } else if (InformationActivity.class.isAssignableFrom(aClass)) {
                informationActivityClass = (Class<InformationActivity>) aClass;
            } else if (LoginActivity.class.isAssignableFrom(aClass)) {
                loginActivityClass = (Class<LoginActivity>) aClass;
            } else if (ModifyPasswordActivity.class.isAssignableFrom(aClass)) {
                modifyPasswordActivityClass = (Class<ModifyPasswordActivity>) aClass;
            } else if (ModifyUserNameActivity.class.isAssignableFrom(aClass)) {
                modifyUserNameActivityClass = (Class<ModifyUserNameActivity>) aClass;
            } else if (QrCodeActivity.class.isAssignableFrom(aClass)) {
                qrCodeActivityClass = (Class<QrCodeActivity>) aClass;
            } else if (RegisterActivity.class.isAssignableFrom(aClass)) {
                registerActivityClass = (Class<RegisterActivity>) aClass;
            } else if (GestureLockActivity.class.isAssignableFrom(aClass)) {
                gestureLockActivityClass = (Class<GestureLockActivity>) aClass;
            } else if (InformationBirthdayDialogFragment.class.isAssignableFrom(aClass)) {
                informationBirthdayDialogFragmentClass = (Class<InformationBirthdayDialogFragment>) aClass;
            } else if (InformationInputDialogFragment.class.isAssignableFrom(aClass)) {
                informationInputDialogFragmentClass = (Class<InformationInputDialogFragment>) aClass;
            } else if (InformationSexDialogFragment.class.isAssignableFrom(aClass)) {
                informationSexDialogFragmentClass = (Class<InformationSexDialogFragment>) aClass;
            }
        }
        return this;
    }

    /**
     * Avatar size defaults to 512 by 512.
     */
    private int avatarWidth = 512;

    private int avatarHeight = 512;

    /**
     * The home size defaults to 1024 by 512, twice as wide as it is tall, unlike the square avatar
     * default.
     */
    private int homeWidth = 1024;

    private int homeHeight = 512;

    /**
     * Stays null until setImagePathTranslator is called, so readers of getImagePathTranslator must
     * cope with null.
     */
    private ImagePathTranslator imagePathTranslator = null;

    public int getAvatarWidth() {
        return avatarWidth;
    }

    /**
     * None of the size setters checks its value, so zero or negative numbers are stored as given.
     */
    public UISetting setAvatarWidth(int avatarWidth) {
        this.avatarWidth = avatarWidth;
        return this;
    }

    public int getAvatarHeight() {
        return avatarHeight;
    }

    public UISetting setAvatarHeight(int avatarHeight) {
        this.avatarHeight = avatarHeight;
        return this;
    }

    public int getHomeWidth() {
        return homeWidth;
    }

    public UISetting setHomeWidth(int homeWidth) {
        this.homeWidth = homeWidth;
        return this;
    }

    public int getHomeHeight() {
        return homeHeight;
    }

    public UISetting setHomeHeight(int homeHeight) {
        this.homeHeight = homeHeight;
        return this;
    }

    public ImagePathTranslator getImagePathTranslator() {
        return imagePathTranslator;
    }

    /**
     * Accepts null, which puts the translator back to its unset default.
     */
    public UISetting setImagePathTranslator(ImagePathTranslator imagePathTranslator) {
        this.imagePathTranslator = imagePathTranslator;
        return this;
    }
}
