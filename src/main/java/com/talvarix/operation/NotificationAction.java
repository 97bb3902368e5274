/*
 * Validates and forwards a notification contact request. prepare requires an email and a phone
 * number, checks the format of both, and copies all inputs to the container. execute copies the
 * response inputs. Every failure maps to KO_INPUT_VAL, with a message that depends on which step
 * failed.
 */
package com.talvarix.operation;

import android.content.ContextWrapper;

import com.talvarix.core.ServiceException;
import com.talvarix.json.FieldKey;
import com.talvarix.json.JsonMissingException;
import com.talvarix.json.JsonSource;
import com.talvarix.model.error.ErrorCode;
import com.talvarix.model.session.params.ParamContainer;
import com.talvarix.der.SimpleStringDecoder;
import com.talvarix.validation.email.Mail;
import com.talvarix.validation.email.MailNotValidException;
import com.talvarix.validation.phone.PhoneNumber;
import com.talvarix.validation.phone.PhoneNumberNotValidException;

class NotificationAction extends BaseAction {

    private final String notificationTag = SimpleStringDecoder.decode("5E0739102159560924255C2E");


    @Override
    protected void prepare(JsonSource jsonSource,
                           ParamContainer paramContainer,
                           ContextWrapper context) throws ServiceException {

        logStep(getClass().getSimpleName(), startEvent);

        try {
            // Both fields are read before either is validated. A missing phone is therefore
            // reported even when the email is also malformed.
            String mail = (String)jsonSource.getRequired(FieldKey.EMAIL);
            String ntfrequest = (String)jsonSource.getRequired(FieldKey.TEL);
            // The email check runs first, so a bad email is reported even when the phone number is
            // also bad. Both objects exist only for their constructor checks.
            new Mail(mail);
            new PhoneNumber(ntfrequest);//istanzio l'oggetto della classe PhoneNumber che controlla che siano rispettati i vincoli sul parametro ntfrequest (telefono)
            copyInputs(jsonSource, paramContainer); //tutti i parametri vengono copiati in ParamContainer
        } catch (JsonMissingException e) {
            throw new ServiceException(ErrorCode.KO_INPUT_VAL, e.getMessage());
        } catch (MailNotValidException e) {
            throw new ServiceException(ErrorCode.KO_INPUT_VAL, SimpleStringDecoder.decode("64002859225D54013C6C5A2E155A2A401B53742A01600D242068525A5C53444255"));
        } catch (PhoneNumberNotValidException e) { //in caso il controllo sul campo fallisca, senza causare eccezioni per altri motivi
            throw new ServiceException(ErrorCode.KO_INPUT_VAL, SimpleStringDecoder.decode("640028593355590D20245C2E50132A450345313152290D6B3D2641405A01485201595D456931000806043104"));
        }

    }

    @Override
    protected String getActionName() {
        return notificationTag;
    }


    @Override
    protected void execute(JsonSource jsonSource,
                           ParamContainer paramContainer,
                           ContextWrapper context) {

        logStep(getClass().getSimpleName(), completeEvent);
        // Completion runs no validation. It copies whatever the response holds.
        copyInputs(jsonSource, paramContainer);
    }
}
