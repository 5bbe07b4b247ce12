package app.upgrade;

import android.text.TextUtils;

import java.util.Locale;

/**
 * Thai texts for the upgrade tool. Constant names match UpgradeMessagesEn and UpgradeMessagesZh,
 * since text is looked up by name in every language.
 */
public enum ThaiTranslator {

    PACKAGE_INFO_REQUEST_FAIL("เชื่อมต่อเซิร์ฟเวอร์ไม่สำเร็จ!"),
    PACKAGE_DOWNLOAD_FAIL("ดาวน์โหลดแพ็กเกจอัปเดตไม่สำเร็จ!"),
    PACKAGE_DOWNLOAD_STOP("หยุดการดาวน์โหลดแพ็กเกจอัปเดตแล้ว!"),
    PACKAGE_DECOMPRESSION_FAIL("แตกไฟล์แพ็กเกจอัปเดตไม่สำเร็จ!"),
    PACKAGE_DECOMPRESSION_STOP("หยุดการแตกไฟล์แพ็กเกจอัปเดตแล้ว!"),
    PACKAGE_VERIFY_FAIL("อัปเดตไม่สำเร็จ กรุณาติดต่อฝ่ายบริการลูกค้า!"),
    PACKAGE_RECOVERY_FAIL("อัปเดตระบบไม่สำเร็จ!"),

    TITLE_MAIN("อัปเดตกล่องรับสัญญาณ"),
    CONTENT_MAIN("กรุณาเลือกวิธีอัปเดต"),
    BUTTON_POSITIVE_MAIN("ในเครื่อง"),
    BUTTON_NEGATIVE_MAIN("ยกเลิก"),
    BUTTON_NEUTRAL_MAIN("ออนไลน์"),

    TITLE_TIPS("แจ้งเตือน"),
    BUTTON_POSITIVE_TIPS("ยืนยัน"),
    BUTTON_NEGATIVE_TIPS("ยกเลิก"),
    BUTTON_LATER_TIPS("ภายหลัง"),

    TITLE_REQUEST("แจ้งเตือนเครือข่าย"),
    CONTENT_REQUEST("กำลังรับข้อมูลการอัปเดต"),
    HAVE_A_NEW_UPGRADE_PACKAGE("มีเวอร์ชันใหม่ของแอปพลิเคชันให้อัปเดต"),
    CURRENT_VERSION("เวอร์ชันปัจจุบัน : "),
    NEW_VERSION("เวอร์ชันใหม่ : "),
    NOTICE("รายละเอียดการอัปเดต:"),
    IS_THE_LATEST_VERSION(" เป็นเวอร์ชันล่าสุดแล้ว"),

    TITLE_DOWNLOAD("แจ้งเตือนการดาวน์โหลด"),
    TITLE_RECONNECT("กำลังเชื่อมต่อเครือข่ายใหม่..."),

    TITLE_CHECK("แจ้งเตือนการตรวจสอบ"),
    CONTENT_PACKAGE_CHECKING("กำลังตรวจสอบแพ็กเกจอัปเดต กรุณารอสักครู่"),
    CONTENT_CONNECT_DOWNLOAD("กำลังเชื่อมต่อแหล่งข้อมูล..."),
    CONTENT_DOWNLOAD("กำลังดาวน์โหลดแพ็กเกจอัปเดต:"),
    CONTENT_NETWORK_FAULT_DOWNLOAD("เครือข่ายขัดข้อง กำลังพยายามเชื่อมต่อใหม่"),
    BUTTON_BACKGROUND_DOWNLOAD("ดาวน์โหลดเบื้องหลัง"),
    BUTTON_CANCEL_DOWNLOAD("ยกเลิกการดาวน์โหลด"),
    NETWORK_STATUS_UNAVAILABLE("ไม่มีเครือข่ายที่ใช้งานได้"),

    TITLE_LIST("รายการไฟล์"),
    TITLE_LIST_STATUS("รายการแพ็กเกจอัปเดต กำลังค้นหา..."),
    TITLE_LIST_RESULT_START("รายการแพ็กเกจอัปเดต("),
    TITLE_LIST_RESULT_END("รายการ)"),
    CONTENT_LIST_STATUS("กำลังค้นหาแพ็กเกจอัปเดต กรุณารอสักครู่..."),
    CONTENT_LIST_RESULT("ไม่พบแพ็กเกจติดตั้งที่ใช้ได้"),
    CONTENT_ENCRYPT_PACKAGE_FIND("พบแพ็กเกจอัปเดตที่เข้ารหัส"),
    PLEASE_WAIT("กรุณารอสักครู่"),
    EXTERNAL_STORAGE_DEVICE_AVAILABLE("อุปกรณ์จัดเก็บข้อมูลภายนอกใช้งานไม่ได้!"),

    TITLE_DECRYPT("แจ้งเตือนการแตกไฟล์"),
    TITLE_DECRYPT_OFFLINE("ติดตั้งอัปเดต  กำลังแตกไฟล์..."),
    CONTENT_DECRYPT("กำลังแตกไฟล์อัปเดต กรุณารอสักครู่"),
    BUTTON_BACKGROUND_DECRYPT("อัปเดตเบื้องหลัง"),
    BUTTON_CANCEL_DECRYPT("ยกเลิกการอัปเดต"),

    TITLE_RECOVERY("อัปเดตระบบ"),
    BUTTON_POSITIVE_RECOVERY("อัปเดต"),
    CONTENT_RECOVERY_START("ระบบจะรีสตาร์ทใน "),
    CONTENT_KEY_DOWN_RECOVERY_START("เมื่อเลือกอัปเดต ระบบจะรีสตาร์ทเพื่ออัปเดต:"),
    CONTENT_RECOVERY_END(" วินาทีเพื่ออัปเดตให้เสร็จสิ้น"),
    CONTENT_NOTICE_RECOVERY("\nระหว่างอัปเดต กรุณาอย่าถอดปลั๊กหรือตัดไฟและอินเทอร์เน็ตของกล่องรับสัญญาณ เพื่อป้องกันการอัปเดตผิดพลาด\nการอัปเดตอาจใช้เวลาสักครู่ กรุณารอจนระบบรีสตาร์ทเองเมื่ออัปเดตเสร็จ");

    public String text = null;

    private ThaiTranslator(String text) {
        this.text = text;
    }

    /**
     * Matches key against constant names ignoring case; returns null when nothing matches.
     */
    public static String lookupText(String key) {
        for (ThaiTranslator item : ThaiTranslator.values()) {
            if (TextUtils.equals(key.toLowerCase(Locale.ENGLISH), item.name().toLowerCase(Locale.ENGLISH))) {
                return item.text;
            }
        }
        return null;
    }

}
