package it.reply.pay.prsdk.dto.bancomat;

/**
 * The status the server sends with each answer.
 */
public class BPayDtoStatus {
    private String statusCode;
    private String statusDetailCode;
    private String message;

    public String getStatusCode() {
        return statusCode;
    }

    public String getStatusDetailCode() {
        return statusDetailCode;
    }

    public String getMessage() {
        return message;
    }
}
