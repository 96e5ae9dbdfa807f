package com.valdador.pwfl.administration.user;

import java.util.List;

/**
 * Reads the directory domains that users log in through.
 */
public interface DomainService {

    Domain getByName(String name, String... joins);

    /**
     * @return each domain with its id and name only
     */
    List<Domain> getDomainList();

    Domain getDomain(Long id);
}
