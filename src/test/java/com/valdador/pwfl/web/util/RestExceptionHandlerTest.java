/*
 * Loads the real dispatcher-servlet.xml into a web context backed by a mock servlet context, adds
 * a controller whose three handlers each throw, and calls them through MockMvc. Both licence
 * exceptions must answer 500 with a JSON body that carries their own message. The
 * IllegalStateException must answer 500 with "unknown error", so its own text never reaches the
 * response body.
 */
package com.valdador.pwfl.web.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;

import com.valdador.pwfl.license.exceptions.LicenseInvalidException;
import com.valdador.pwfl.license.exceptions.TooManyUsersException;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.support.RootBeanDefinition;
import org.springframework.beans.factory.xml.XmlBeanDefinitionReader;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockServletContext;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.context.support.GenericWebApplicationContext;

class RestExceptionHandlerTest {

    @RestController
    static class ThrowingController {

        @RequestMapping("/licensed")
        public String licensed() {
            throw new LicenseInvalidException("Licence expired");
        }

        @RequestMapping("/login")
        public String login() {
            throw new TooManyUsersException("Too many users");
        }

        @RequestMapping("/other")
        public String other() {
            throw new IllegalStateException("internal detail");
        }
    }

    @Test
    void licenceExceptionsAnswer500WithTheirMessageOthersWithAGenericOne() throws Exception {
        // the dispatcher's context as web.xml gives it, with the controller added
        GenericWebApplicationContext context = new GenericWebApplicationContext(new MockServletContext());
        // When the basedir system property is missing, the path falls back to the working
        // directory, so the test then has to run from the module root.
        new XmlBeanDefinitionReader(context).loadBeanDefinitions("file:" + System.getProperty("basedir", ".") + "/src/main/webapp/WEB-INF/dispatcher-servlet.xml");
        // The controller is registered before refresh, so the handler mappings built during
        // refresh see its request mappings.
        context.registerBeanDefinition("throwingController", new RootBeanDefinition(ThrowingController.class));
        context.refresh();
        // MockMvc uses the refreshed context, so the exception handling set up in the XML applies
        // to the thrown exceptions.
        MockMvc mvc = MockMvcBuilders.webAppContextSetup(context).build();

        assertAnswer(mvc, "/licensed", "Licence expired");
        assertAnswer(mvc, "/login", "Too many users");
        // The exception's own text, "internal detail", must not appear; only the generic message
        // is sent.
        assertAnswer(mvc, "/other", "unknown error");
    }

    private void assertAnswer(MockMvc mvc, String path, String message) throws Exception {
        MockHttpServletResponse response = mvc.perform(get(path)).andReturn().getResponse();
        assertEquals(500, response.getStatus());
        // The content type must include the charset exactly, and the body is compared as one exact
        // string, so any extra field or different field order fails.
        assertEquals("application/json;charset=UTF-8", response.getContentType());
        assertEquals("{\"success\":false,\"message\":\"" + message + "\"}", response.getContentAsString());
    }
}
