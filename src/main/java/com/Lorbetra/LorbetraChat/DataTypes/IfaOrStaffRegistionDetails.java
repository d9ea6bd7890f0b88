/*
 * Records which registration type was picked and the IFA, ID and passport numbers entered for it.
 * The type is fixed when the object is built; each number stays null until its setter runs. Being
 * Serializable, an instance can be stored through Java serialization.
 */
package com.Lorbetra.LorbetraChat.DataTypes;

import java.io.Serializable;

/** The IFA or staff registration chosen on the form, with the numbers its dialog took. */
public class IfaOrStaffRegistionDetails implements Serializable
{
    public enum TypeReg
    {
        /**
         * RegisterBody sends getCode, not the ordinal, as the type. The two agree here, so
         * reordering the constants alone does not change what is sent.
         */
        NONE(0), IFA(1), STAFF(2);

        private final int code;

        TypeReg(int code)
        {
            this.code = code;
        }

        public int getCode()
        {
            return code;
        }
    }

    /**
     * Final, so choosing another type means building a new instance.
     */
    private final TypeReg currentype;
    private String IFANumber;
    private String idNumber;
    private String passportNumber;

    public IfaOrStaffRegistionDetails(TypeReg type)
    {
        currentype = type;
    }

    public TypeReg getCurrentype()
    {
        return currentype;
    }

    public String getIFANumber()
    {
        return IFANumber;
    }

    public void setIFANumber(String number)
    {
        IFANumber = number;
    }

    public String getIdNumber()
    {
        return idNumber;
    }

    public void setIdNumber(String number)
    {
        idNumber = number;
    }

    public String getPassportNumber()
    {
        return passportNumber;
    }

    public void setPassportNumber(String number)
    {
        passportNumber = number;
    }
}
