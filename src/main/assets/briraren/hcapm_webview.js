/*
 * Page timing collector injected by WebViewInjector. _hcapm_invoke_java_commit_data(key) waits
 * until the page has loaded, then hands the page's URL, title, timings (milliseconds) and HTTP
 * status to BrirarenWebViewProxy.commitData(key, json).
 */
function _hcapm_invoke_java_commit_data(key) {
    function firstPaint(timing) {
        if (performance.getEntriesByType) {
            var paints = performance.getEntriesByType('paint');
            for (var i = 0; i < paints.length; i++) {
                if (paints[i].name === 'first-paint') {
                    return Math.round(paints[i].startTime);
                }
            }
        }
        return timing.domLoading > 0 ? timing.domLoading - timing.navigationStart : 0;
    }

    function commit() {
        var timing = performance.timing;
        var page = {
            url: location.href,
            name: document.title,
            firstPaintTime: firstPaint(timing),
            totalTime: timing.loadEventEnd - timing.navigationStart,
            dnsTime: timing.domainLookupEnd - timing.domainLookupStart,
            connectTime: timing.connectEnd - timing.connectStart,
            responseTime: timing.responseEnd - timing.requestStart,
            domReadyTime: timing.domContentLoadedEventEnd - timing.navigationStart
        };
        var navigations = performance.getEntriesByType ? performance.getEntriesByType('navigation') : [];
        if (navigations.length > 0 && navigations[0].responseStatus) {
            page.statusCode = navigations[0].responseStatus;
        }
        if (window.BrirarenWebViewProxy) {
            window.BrirarenWebViewProxy.commitData(key, JSON.stringify(page));
        }
    }

    // loadEventEnd is set only after the load handlers have run, hence the timeout.
    if (document.readyState === 'complete' && performance.timing.loadEventEnd > 0) {
        commit();
    } else {
        window.addEventListener('load', function () {
            setTimeout(commit, 0);
        });
    }
}
