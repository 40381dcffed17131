/*
 * Turns exceptions that escape Spring MVC controllers into HTTP 500 responses. Spring picks the
 * handler whose declared exception type is closest to the thrown one. License and user-limit
 * failures therefore return their own message in a JsonMessage with a false flag. Client
 * disconnects are only logged. Anything else is logged in full and answered with a generic
 * "unknown error" body.
 */
package com.valdador.pwfl.web.util;

import com.valdador.pwfl.license.exceptions.LicenseInvalidException;
import com.valdador.pwfl.license.exceptions.TooManyUsersException;

import javax.servlet.http.HttpServletResponse;

import org.apache.catalina.connector.ClientAbortException;
import org.apache.log4j.Logger;
import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ControllerAdvice;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.servlet.config.annotation.EnableWebMvc;

@ControllerAdvice
@EnableWebMvc
public class RestExceptionHandler {

	private static Logger log = Logger.getLogger(RestExceptionHandler.class);

	/**
	 * The abort is logged at info level rather than error, and the void return means no body is
	 * produced.
	 */
	@ExceptionHandler(ClientAbortException.class)
	@ResponseStatus(value = HttpStatus.INTERNAL_SERVER_ERROR)
	@ResponseBody
	// Just ignore the exception.
    public void handleClientAbortException(ClientAbortException e, HttpServletResponse response) {
		// Sending response is not possible, because connection has been aborted
		log.info("Connection has been aborted by an user.");
	}

	/**
	 * This is the catch-all for any exception without a closer handler. The full stack trace goes
	 * to the log, while the client sees only a fixed text.
	 */
	@ExceptionHandler(Exception.class)
	@ResponseStatus(value = HttpStatus.INTERNAL_SERVER_ERROR)
	@ResponseBody
	public JsonMessage handleException(Exception e, HttpServletResponse response) {
		log.error(e,e);
		return new JsonMessage(false, "unknown error");
	}
	
    /**
     * Unlike the catch-all, this handler sends the exception's own message to the client.
     */
    @ExceptionHandler(TooManyUsersException.class)
    @ResponseStatus(value = HttpStatus.INTERNAL_SERVER_ERROR)
    @ResponseBody
    public JsonMessage handleException(TooManyUsersException e, HttpServletResponse response) {
        log.error("Limit zalogowanych użytkowników wykorzystany.", e);
        return new JsonMessage(false, e.getMessage());
    }
    
    /**
     * This handler logs with the stack trace like the catch-all, but it exposes the exception's
     * message instead of the generic text.
     */
    @ExceptionHandler(LicenseInvalidException.class)
    @ResponseStatus(value = HttpStatus.INTERNAL_SERVER_ERROR)
    @ResponseBody
    public JsonMessage handleException(LicenseInvalidException e, HttpServletResponse response) {
        log.error(e,e);
        return new JsonMessage(false, e.getMessage());
    }
}
