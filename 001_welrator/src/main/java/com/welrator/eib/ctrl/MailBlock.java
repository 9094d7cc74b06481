/*
 * Sends an e-mail built from text templates when its send input turns true, and reports the
 * outcome on its done and error outputs. A true send signal does not mail at once. It sets the
 * count on a DelayedSender and registers it with the project's idle loop, and send() runs once
 * that count has run out. send() checks the recipient and fills the subject and body by replacing
 * $ placeholders with the four input values, the date, the time and an error text. It then hands
 * the mail to the MailService. Failures found before or during that hand-off go straight to
 * reportError, while the service calls back onSend or onSendError later.
 */
package com.welrator.eib.ctrl;

import com.welrator.eib.CtrlIface;
import com.welrator.eib.EibVirtualDevice;
import com.welrator.eib.Project;
import com.welrator.eib.TimeAbs;
import com.welrator.eib.VarDef;
import com.welrator.eibbus.data.conv.NativeTypeConverter;
import com.welrator.email.MailSendResultHandler;
import com.welrator.email.MailService;
import com.welrator.email.SimpleMail;
import com.welrator.tp.comp.Logger;

import java.util.Calendar;

/**
 * MailBlock is a Eib Virtual Device
 * MailBlock sends emails from Maestro (increase Maestro's interaction)
 */
public class MailBlock extends CtrlComponentImpl implements MailSendResultHandler {
    protected static final Logger log = Logger.getLogger(MailBlock.class);

    /**
     * Composite variables
     */
    protected VarString
            varSendToEmail   = new VarString(this, "");
    protected VarString
            varSendToName    = new VarString(this, "");
    protected VarString
            varSubject       = new VarString(this, "Message from Maestro");
    /**
     * Default body template: $t and $d expand to the current time and date, and $1 to $4 expand to
     * the four input values as they are when the mail is built.
     */
    protected VarString
            varMessage       = new VarString(this, "Event on $t, $d\nInput 1:$1\nInput 2:$2\nInput 3:$3\nInput 4:$4");
    protected VarString
            varDoneMessage   = new VarString(this, "Email is sended at $t, $d");
    protected VarString
            varErrMessage    = new VarString(this, "Email send failed at $t, $d: $e");

    /**
     * An input of any type that only stores what arrives. Its value is read later, when a template
     * is expanded.
     */
    protected static class Input extends VarHelper {
        Input(EibVirtualDevice _vdev, Object initValue)
        {
            super(VarDef.ANY, _vdev, initValue, false);
        }

        protected void onData(long hint, Object data)
        {
            set(hint,data);
        }
    }

    /**
     * External variables
     */
    // input variables
    protected Input in1 = new Input(this, null);
    protected Input in2 = new Input(this, null);
    protected Input in3 = new Input(this, null);
    protected Input in4 = new Input(this, null);
    /**
     * Only a true value triggers a send, and false is ignored. The mail goes out through the idle
     * loop rather than inside this data callback.
     */
    protected VarBooleanHelper send = new VarBooleanHelper(this, false) {
        protected void onData(long hint, boolean data) {
            if(data)
                sendDelayed(2);     // send after two idle cycles
        }
    };

    // output variables
    protected VarString outDoneMsg = new VarString(this, null, false);
    protected VarString outErrMsg = new VarString(this, null, false);
    /**
     * The done and error flags are set true by reportDone and reportError. The message outputs
     * carry the expanded done or error template.
     */
    protected VarBoolean outDone = new VarBoolean(this, false, false);
    protected VarBoolean outError = new VarBoolean(this, false, false);

    /**
     * Description of I/O's
     */
    protected void populateIoDefs(IODefs defs) {
        IOGroup grpReceive = new IOGroup(str("grp.receive.name"), str("grp.receive.desc"));
        //                               name, type         , inhandler, outhandler
        grpReceive.addIODef(def("mail.in1", 2, in1, null));
        grpReceive.addIODef(def("mail.in2", 2, in2, null));
        grpReceive.addIODef(def("mail.in3", 2, in3, null));
        grpReceive.addIODef(def("mail.in4", 2, in4, null));
        grpReceive.addIODef(def("mail.send", 2, send, null));
        defs.addIOGroup(grpReceive);

        IOGroup grpTransmit = new IOGroup(str("grp.transmit.name"), str("grp.transmit.desc"));
        grpTransmit.addIODef(def("mail.done", 4, null, outDone));
        grpTransmit.addIODef(def("mail.err", 4, null, outError));
        grpTransmit.addIODef(def("mail.donemsg", 4, null, outDoneMsg));
        grpTransmit.addIODef(def("mail.errmsg", 4, null, outErrMsg));
        defs.addIOGroup(grpTransmit);

        IOGroup grpParams = new IOGroup(str("grp.params.name"), str("grp.params.desc"));
        //                               name, type           , inhandler, outhandler
        grpParams.addIODef(def("mail.toemail", 1, varSendToEmail, varSendToEmail));
        grpParams.addIODef(def("mail.toname", 1, varSendToName, varSendToName));
        grpParams.addIODef(def("mail.subject", 1, varSubject, varSubject));
        grpParams.addIODef(def("mail.message", 1, varMessage, varMessage));
        grpParams.addIODef(def("mail.donemsgtxt", 1, varDoneMessage, varDoneMessage));
        grpParams.addIODef(def("mail.errmsgtxt", 1, varErrMessage, varErrMessage));
        defs.addIOGroup(grpParams);
    }

    public String getDevTypeName()
    {
        return str("mail.name");
    }

    public void onCtrl(int event, Object data) {
        super.onCtrl(event, data);

        switch(event) {
            default:
                break;
        }
    }

    /**
     * Idle-loop callback that counts down and then calls MailBlock.send(). Its project is the
     * enclosing block's project. Only one instance exists per block, so a new sendDelayed call
     * resets the count.
     */
    private class DelayedSender implements CtrlIface {
        public void onCtrl(long hint, int event, Object data) {}

        int delayIdleCycles = 0;

        public boolean onIdle() {
            // Post-decrement check: with a count of 2, the first idle call sees 2 and the second
            // sees 1, and both return true. The third sees 0, sends and returns false.
            if(delayIdleCycles-- <= 0) {
                send();
                return false;
            }
            else
                return true;
        }

        public Project getProject() {
            return MailBlock.this.getProject();
        }
    }
    private transient DelayedSender sender = new DelayedSender();

    /**
     * This call starts sending the email after delayIdleCycles idles loop invocations
     * @param delayIdleCycles
     */
    private void sendDelayed(int delayIdleCycles) {
        Project prj = getProject();
        if (prj == null)
            return;

        // The count is set before registration, so the idle loop never sees a stale count from an
        // earlier send.
        sender.delayIdleCycles = delayIdleCycles;
        prj.registerIdle(sender);
    }

    /**
     * Generates message in text form according to def template-string and current context (datetime, input values, error message)
     *
     * @param def template string
     * @param err optional error details string
     * @return generated message
     */
    private String generateMessage(String def, String err)
    {
        // Scans the template once. A '$' sets var, and the next character picks the replacement.
        // The digits 1 to 4 give the inputs, d or D gives the date, t or T gives the time, and e
        // or E gives err. A null template yields an empty string, never null.
        if (def==null)
            return "";

        StringBuilder sb = new StringBuilder();

        boolean var = false;
        for(int i=0; i<def.length(); i++) {
            char ch = def.charAt(i);
            if (!var) {
                if (ch=='$')
                    var = true;
                else
                    sb.append(ch);
            }
            else {
                TimeAbs ta;

                switch (ch) {
                    case '1': sb.append(NativeTypeConverter.makeString(in1.get())); break;
                    case '2': sb.append(NativeTypeConverter.makeString(in2.get())); break;
                    case '3': sb.append(NativeTypeConverter.makeString(in3.get())); break;
                    case '4': sb.append(NativeTypeConverter.makeString(in4.get())); break;
                    case 'd':
                    case 'D': ta = new TimeAbs(Calendar.getInstance()); sb.append(ta.toStringDate()); break;
                    case 't':
                    case 'T': ta = new TimeAbs(Calendar.getInstance()); sb.append(ta.toStringTime(true)); break;
                    case 'e':
                    case 'E': sb.append(err); break;
                    default:
                        // Unknown placeholders are copied through as typed. For example "$x" stays
                        // "$x", and "$$" stays "$$".
                        sb.append('$');
                        sb.append(ch);
                }
                var = false;
            }
        }

        // A template ending in a lone '$' keeps that '$', so "cost 5$" is unchanged.
        if (var)
            sb.append('$');

        return sb.toString();
    }

    private void reportError(String error)
    {
        String msg = generateMessage( varErrMessage.getValue(), error );
        outErrMsg.setValue(msg);
        outError.setValue(true);
    }

    private void reportDone()
    {
        String msg = generateMessage( varDoneMessage.getValue(), "<no error>");
        outDoneMsg.setValue(msg);
        outDone.setValue(true);
    }

    private void send() {
        String to = varSendToEmail.getValue();
        // A null or blank recipient is reported as an error, and no mail is built.
        if (to == null || to.trim().isEmpty()) {
            String err = "Recipient eMail is empty!";
            if (log.isDebugEnabled()) log.debug(err);

            reportError(err);
            return;
        }

        String toName = varSendToName.getValue();
        // A blank name or blank text is turned into null, so the later branches leave it out of
        // the mail.
        if (toName != null && toName.trim().isEmpty())
            toName = null;

        String subject = generateMessage(varSubject.getValue(), "<no error>");
        if (subject != null && subject.trim().isEmpty())
            subject = null;

        String message = generateMessage(varMessage.getValue(), "<no error>");
        if (message != null && message.trim().isEmpty())
            message = null;

        // A mail is refused only when both subject and body are blank. Either one alone is enough
        // to send.
        if (subject == null && message == null) {
            String err = "Empty eMail!";
            if (log.isDebugEnabled()) log.debug(err);

            reportError(err);
            return;
        }

        SimpleMail email = new SimpleMail();
        try {
            if(toName != null)
                email.addTo(to, toName);
            else
                email.addTo(to);

            if(subject != null)
                email.setSubject(subject);

            if(message != null)
                email.setContent(message);

            MailService sender = MailService.Factory.getInstance();
            if (sender == null) {
                String err = "Cannot Instantiate eMailSenderService!";
                if (log.isDebugEnabled()) log.debug(err);

                reportError(err);
                return;
            }

            // A false return is treated as a synchronous failure. When send returns true, success
            // or failure arrives later through onSend or onSendError on this object.
            if(!sender.send(email, this)) {
                String err = "SMTP eMail Service is disabled or not properly configured!";
                if (log.isDebugEnabled()) log.debug(err);

                reportError(err);
                return;
            }

            // NOTE: Reports about Done send will be made asynchronously in onSend()

            if (log.isDebugEnabled()) {
                log.debug("eMail to: "+to+"; "+name);
                log.debug("Subject : "+subject);
                log.debug("Message : "+message);
            }

        } catch (Throwable ee) {
            // Any exception while building or handing over the mail is caught here and reported
            // with its message as the $e text.
            log.debug("Cannot send eMail: " + ee.getMessage(), ee);

            reportError(ee.getMessage());
        }
    }

    /**
     * Called by the mail service on success, and it raises the done output.
     */
    public void onSend(String messageId)
    {
        if (log.isDebugEnabled()) log.debug("eMail send Done! Message id=" + messageId);

        reportDone();
    }

    public void onSendError(Throwable sendException)
    {
        if (sendException != null) {
            if (log.isDebugEnabled()) log.debug("eMail Send Failed: " + sendException.getMessage());

            reportError( sendException.getMessage() );
        }
        else {
            // A failure with no exception still raises the error output, with a fixed text.
            if (log.isDebugEnabled()) log.debug("eMail Send Failed: Internal Error!");

            reportError( "Internal Error!" );
        }
    }
}
