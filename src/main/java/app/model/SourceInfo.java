/*
 * Holds five string values that start as the literal text "null", used as an unset marker. Each
 * isXNull check returns true only while its field still equals that marker text; a real Java null
 * gives false. setAll copies one device id into four fields, leaving second as it was.
 */
package app.model;

public class SourceInfo {

    public String first;
    public String second;
    public String third;
    public String fourth;
    public String fifth;
    /**
     * Marker text given to every field by the constructor; compared with equals, so the text
     * "null" and an actual null reference are told apart.
     */
    public final String unknownKey = "null";

    public String getThird() {
        return third;
    }

    public String getSecond() {
        return second;
    }

    public String getFirst() {
        return first;
    }

    public String getFifth() {
        return fifth;
    }

    public String getFourth() {
        return fourth;
    }

    /**
     * Writes first, third, fourth and fifth; second keeps its previous value.
     */
    public void setAll(String deviceId) {
        this.first = deviceId;
        this.third = deviceId;
        this.fourth = deviceId;
        this.fifth = deviceId;
    }

    /**
     * Example: after construction third is "null", so this returns true; after setThird(null) it
     * returns false, and after setThird("abc") also false.
     */
    public boolean isThirdNull() {
        if (third == null) {
            return false;
        }
        return third.equals(unknownKey) ? true : false;
    }

    public boolean isSecondNull() {
        if (second == null) {
            return false;
        }
        return second.equals(unknownKey) ? true : false;
    }

    public boolean isFirstNull() {
        if (first == null) {
            return false;
        }
        return first.equals(unknownKey) ? true : false;
    }

    public boolean isFifthNull() {
        if (fifth == null) {
            return false;
        }
        return fifth.equals(unknownKey) ? true : false;
    }

    /**
     * Tests only the fourth field; third is not consulted.
     */
    public boolean isThirdOrFourthNull() {
        if (fourth == null) {
            return false;
        }
        return fourth.equals(unknownKey) ? true : false;
    }

    public void setThird(String third) {
        this.third = third;
    }

    public void setSecond(String second) {
        this.second = second;
    }

    public void setFirst(String first) {
        this.first = first;
    }

    public void setFifth(String fifth) {
        this.fifth = fifth;
    }

    public void setFourth(String fourth) {
        this.fourth = fourth;
    }

    /**
     * Sets all five fields to the marker so every isXNull check starts true.
     */
    public SourceInfo() {
        first = unknownKey;
        second = unknownKey;
        third = unknownKey;
        fourth = unknownKey;
        fifth = unknownKey;
    }
}
