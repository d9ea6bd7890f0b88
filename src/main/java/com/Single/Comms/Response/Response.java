package com.Single.Comms.Response;

/** The server's reply to a request. */
public class Response
{
    private final String errorMessage;

    public Response(String errorMessage)
    {
        this.errorMessage = errorMessage;
    }

    /** @return the reply's error, null when it has none */
    public String getErrorMessage()
    {
        return errorMessage;
    }
}
