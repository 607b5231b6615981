package app.analytics.transport;

/**
 * Values come from the server. -1 and -2 are local markers outside the server range 0..7.
 */
public enum ErrorCode
{
    NO_ERROR(-1),
    OTHER_ERROR(-2),
    ERROR_TOO_MANY_DEVICES(0),
    LOGIN_REQUIRED(1),
    ACTIVE_SUBSCRIPTION_REQUIRED(2),
    NO_LOGGED_IN_USER(3),
    CANNOT_CONNECT_TO_HOST(4),
    NO_LOGGED_IN_USER_OR_TERRITORY_SET(5),
    USER_DOES_NOT_EXIST(6),
    TIMEOUT_EXCEPTION(7);

    public static final String SERVICE_ERROR = "SERVICE_ERROR";

    private int value;

    ErrorCode(int _value)
    {
        value = _value;
    }

    /**
     * Returns the value of this enum
     *
     * @return the value of this enum
     */
    public int getValue()
    {
        return value;
    }

    /**
     * Takes a value as integer and returns the specific enum.
     *
     * @param value : the value of this enum
     * @return the equivalent enum to the provided value
     */
    public static ErrorCode fromValue(int value)
    {
        for (ErrorCode error : ErrorCode.values())
        {
            if (error.getValue() == value)
                return error;
        }

        return OTHER_ERROR;
    }
}
