/*
 * Logs in to the API server and uploads reports with the session that login set, so login must
 * come before send. A 401 on login becomes BadCredentialsException, while other HTTP errors pass
 * through as RestTemplate's own exceptions.
 */
package com.meldatix.core.service.api;

import com.meldatix.core.configuration.PreferenceKeys;
import com.meldatix.core.exception.BadCredentialsException;
import com.meldatix.core.model.dto.LogMessageDto;
import com.meldatix.core.model.dto.LoginCredentialsDto;
import com.meldatix.core.model.dto.UserProfileDto;
import com.meldatix.core.model.report.Report;

import java.util.prefs.Preferences;

import lombok.Getter;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Component;
import org.springframework.web.client.HttpClientErrorException;
import org.springframework.web.client.RestTemplate;

/**
 * Talks to the vendor's API server. An unreachable server ends a call with RestClientException.
 */
@Component
public class ApiClient {
    private final RestTemplate restTemplate = new RestTemplate();

    @Getter
    @Value("${com.meldatix.api.fullbase}")
    private String baseUrl;

    @Autowired
    private Preferences prefs;

    // The session cookie that the login answered with.
    private String session;

    public UserProfileDto login(LoginCredentialsDto credentials) {
        try {
            ResponseEntity<UserProfileDto> response = restTemplate.postForEntity(baseUrl + "/login", credentials, UserProfileDto.class);
            String cookie = response.getHeaders().getFirst(HttpHeaders.SET_COOKIE);
            // From a header such as SID=abc; Path=/ only SID=abc is kept, because a split limit of
            // 2 cuts only at the first semicolon. With no Set-Cookie header the session becomes
            // null.
            session = cookie == null ? null : cookie.split(";", 2)[0];
            return response.getBody();
        } catch (HttpClientErrorException.Unauthorized e) {
            throw new BadCredentialsException("Wrong login or password for \"" + credentials.getUsername() + "\"");
        }
    }

    /**
     * Uploads one report for the user that logged in.
     */
    public LogMessageDto send(Report report) {
        HttpHeaders headers = new HttpHeaders();
        // The cookie saved by login is sent back, so uploads run as the logged-in user.
        headers.set(HttpHeaders.COOKIE, session);
        // The {id} placeholder is filled from the USER_ID preference, or 0 when it is unset, and
        // the report becomes the JSON body.
        return restTemplate.postForObject(baseUrl + "/users/{id}/reports", new HttpEntity<>(report, headers),
                LogMessageDto.class, prefs.getLong(PreferenceKeys.USER_ID, 0));
    }
}
