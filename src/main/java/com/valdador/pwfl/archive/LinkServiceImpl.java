package com.valdador.pwfl.archive;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * The document links over their daos, each call in a transaction.
 */
@Service
@Transactional
public class LinkServiceImpl implements LinkService {

    @Autowired
    private LinkDao linkDao;

    @Autowired
    private LinkIndexDao linkIndexDao;

    @Override
    public Link get(Long id) {
        return linkDao.get(id);
    }

    @Override
    public List<Link> getAll(String... joins) {
        return linkDao.getAll(joins);
    }

    @Override
    public void deleteLinkIndex(Long linkIndexId) {
        linkIndexDao.delete(linkIndexDao.get(linkIndexId));
    }
}
